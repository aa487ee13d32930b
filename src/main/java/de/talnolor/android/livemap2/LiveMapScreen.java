/*
 * Hosts the live train map as a fragment that stacks a map view, a control bar with an info box
 * and zoom buttons, and a bottom flyout in one FrameLayout while shown. Other screens feed it
 * stops (pendingPoints), journey routes (routes) and bounds (routeBounds), and onShowContent uses
 * these, saved state or the saved live position to decide where the camera goes. Map callbacks
 * such as moveTo and scrollBy go to every overlay layer in panels, and item callbacks open station
 * or train flyouts and detail screens. Product settings are copied from TrainProvider into a
 * LiveMapProductPage and back again by onCommand. View changes from other threads or timers are
 * posted to the UI thread as small task objects that get this screen, and several lifecycle hooks
 * touch the map only while mapSession is null.
 */
package de.talnolor.android.livemap2;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ArrowView;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap.LiveMapProductPage;
import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.android.detail.StationDetailScreen;
import de.talnolor.android.overlay.BasemapLayer;
import de.talnolor.android.livemap2.overlay.InfoLayer;
import de.talnolor.android.overlay.OverlayBase;
import de.talnolor.android.overlay.SearchLayer;
import de.talnolor.android.overlay.StationOverlay;
import de.talnolor.android.livemap2.overlay.StationStripLayer;
import de.talnolor.android.overlay.TrafficLayer;
import de.talnolor.android.livemap2.overlay.TrainListLayer;
import de.talnolor.android.livemap2.overlay.TrainsLayer;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Command;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.StationFlyout;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;
import de.talnolor.framework.TrainFlyout;
import de.talnolor.main.CancellableRequest;
import de.talnolor.main.ConnectionDetailScreen;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.FlagChangeListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.JourneySections;
import de.talnolor.main.Location2;
import de.talnolor.main.LocalConnections;
import de.talnolor.main.MainMenuHandler;
import de.talnolor.main.MenuItemData;
import de.talnolor.main.RouteSet;
import de.talnolor.main.StationSelectListener;
import de.talnolor.main.StopoverInfoScreen;
import de.talnolor.main.ValueListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

public class LiveMapScreen extends TalnolorFragment implements MapCallback,
        ActionListener, ValueListener, FlagChangeListener {
    /**
     * Static, so one instance is shared by every screen; onCommand matches it by reference, not by
     * label.
     */
    private final static Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
    private Command refreshCommand;
    /**
     * Result of mapController.createLayer in onActivityCreated; while it is non-null,
     * onShowContent, onResume, onCreate, onLowMemory and the state saving in onHideContent all
     * skip their map work.
     */
    public DialogContent mapSession;
    /**
     * Target of the back command and passed on to createLayer and to the routes built in
     * showJourneyDetails.
     */
    private TalnolorFragment parentScreen;
    MapView2 mapController;

    ViewGroup controlBar;
    MapFlyout overlayScreen;
    private ViewGroup contentLayout;
    private LinearLayout mapOverlay;
    private LinearLayout zoomButtonRow;
    ImageButton mapModeButton;
    View infoBox;
    TextView infoMessage;
    private ImageView stationsButton;
    private ArrowView directionArrow;
    /**
     * Built in createControlBar and swapped on stationsButton by moveTo depending on zoom and
     * mapActive.
     */
    private ColorFilter hiddenStationFilter;
    private ColorFilter activeStationFilter;

    /**
     * Filled by onHideContent from mapController.saveState(false) and consumed, then set back to
     * null, by the next onShowContent; onActivityCreated uses a non-null value to skip its
     * configured initial bounds.
     */
    private Bundle savedState;

    /**
     * Remembered by setMargins so that onShowContent can reapply the same insets after the views
     * are added again.
     */
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;

    /**
     * Stops queued by addStop and similar methods; onShowContent zooms to them only when no route
     * is held, and getStops returns their locations.
     */
    Vector<CachedImage> pendingPoints = new Vector<CachedImage>();
    /**
     * All routes currently held; in busy mode showJourneyDetails keeps at most one, and getRoutes
     * hands out this same vector, so callers change the screen's state.
     */
    Vector<LiveMapRoute> routes = new Vector<LiveMapRoute>();
    /**
     * Each entry is shown or hidden by moveTo depending on whether the zoom is at least 10.
     */
    Vector<Location2> highlightedStops = new Vector<Location2>();
    /**
     * Route loaded for the followed train; its presence makes showRoute act as a toggle that
     * cancels instead of loading again.
     */
    LiveMapRoute pursuedRoute;

    /**
     * Two-element array used as a bounding box fallback by onShowContent; setRouteBounds stores
     * south-west and north-east, showLocation stores the same point twice.
     */
    private ItemSnapshot[] routeBounds;
    private StationSelectListener selectionListener;
    private int listenerFlag;

    /**
     * Each Timer owns its own background thread; the code cancels an old Timer before replacing
     * it, which also discards the task it still had scheduled.
     */
    private Timer overlayTimer;
    private Timer infoTimer;
    private ThreadedTask currentDialog = null;
    private MainMenuHandler mapListener;

    /**
     * Set only through setActive; restoreSavedPosition and saveLivePosition do nothing unless both
     * this and liveEnabled are true.
     */
    private boolean mapActive;
    private boolean liveEnabled = true;
    private int mapMode;

    private LiveMapProductPage productQuery;
    private String selectedProduct;
    private StationStripLayer stationStrip;
    private LiveMapRoute lastRoute;

    /**
     * Static bitmaps are decoded once per process by loadMapBitmaps and shared by every instance;
     * mapBitmap doubles as the "already loaded" flag.
     */
    static Bitmap mapBitmap;
    static Bitmap satelliteBitmap;
    static Bitmap stationIcon;
    private static Bitmap nearbyBitmap;
    private static Bitmap locationBitmap;
    private static Bitmap zoomInBitmap;
    private static Bitmap zoomOutBitmap;
    private static Bitmap toggleBitmap;
    private TrainsLayer trainsPanel;
    private SearchLayer routeTracker;
    private InfoLayer infoPanel;
    TrainListLayer trainList;
    private TrafficLayer sessionPanel;
    BasemapLayer timetablePanel;
    StationOverlay stopPanel;
    /**
     * Built once on the first onShowContent and never rebuilt, so moveTo and scrollBy, which loop
     * over it without a null check, must only run after that first show.
     */
    private OverlayBase[] panels;

    /**
     * Read only while panels is being built, so changing it after the first onShowContent does not
     * change which layers exist.
     */
    private boolean compactMode;

    /**
     * Order matters: mapController must exist before createControlBar asks it isReady and
     * isAnimating, and loadMapBitmaps must run first because the control bar sets those static
     * bitmaps on its buttons.
     */
    public LiveMapScreen(AppContext context, TalnolorFragment parentScreen) {
        super(context);
        this.parentScreen = parentScreen;
        mapController = MapViewProvider.getInstance().createView(context);
        mapController.setListener(this);

        loadMapBitmaps();

        FrameLayout layout = new FrameLayout(talnolorContext.getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controlBar = createControlBar();
        // The flyout is created once here and reused; its content view is added and removed
        // together with the map in the show and hide hooks.
        overlayScreen = new MapFlyout(talnolorContext, 80);

        contentLayout = layout;

        addMenuItem(backCommand);
        // Only created here; setActive decides whether it is actually on the menu, and choosing it
        // opens the product page through createSearchQuery.
        refreshCommand = new Command(Texts.getText("CR_PROD"),
                Command.TYPE_ACTION, 1);
        refreshCommand.setIcon(new de.talnolor.framework.CachedImage(BitmapFactory.decodeResource(
                talnolorContext.getContext().getResources(),
                R.drawable.haf_action_settings)));

        mapListener = new MainMenuHandler(context);
        mapListener.init(this);

        setMenuListener(this);

        // Done last because setMapMode forwards the mode to mapController, which must already
        // exist; mode 0 is the start value until onShowContent may switch to 2.
        setMapMode(0);
    }

    public MapFlyout getOverlayScreen() {
        return overlayScreen;
    }

    /**
     * Called from onStop: drops any followed train route, cancels pending map work and hides the
     * flyout content.
     */
    protected void releaseMap() {
        stopPursuit();
        mapController.cancelPending();
        getOverlayScreen().onHideContent();
    }

    /**
     * Shows the "pursuit off" notice only when the controller reports overlays, then unlocks and
     * stops animating the map, so callers get the same reset every time.
     */
    private void stopPursuit() {
        cancelPursuit();

        if (mapController != null) {
            if (mapController.hasOverlays()) {
                showTimedInfo(Texts.getText("LIVEMAP_TRAIN_PURSUIT_OFF"));
            }
            mapController.setLocked(false);
            mapController.setAnimated(false);
        }
    }

    /**
     * Runs its body only while mapBitmap is still null, so the first instance decodes every static
     * bitmap and later instances reuse them.
     */
    private void loadMapBitmaps() {
        if (mapBitmap == null) {
            // The marker side is one third of a reference image's height, with integer division;
            // for a height of 40 the marker is 13 pixels wide.
            int size = new de.talnolor.framework.CachedImage(talnolorContext,
                    "haf_map", "STATION").getHeight() / 3;
            // Stop marker: filled circle with an outline
            stationIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas stationCanvas = new Canvas(stationIcon);
            // size / 2 is integer division before the float conversion, so a size of 13 gives a
            // center and radius of 6.0, leaving the circle one pixel short of the bitmap's right
            // and bottom edge.
            float center = size / 2;
            Paint paint = new Paint();
            paint.setColor(talnolorContext.getContext().getResources().getColor(R.color.haf_map_stop_fill));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            stationCanvas.drawCircle(center, center, center, paint);
            // The outline is drawn over the fill at the same radius with the same Paint object, so
            // only color and style change between the two passes.
            paint.setColor(talnolorContext.getContext().getResources().getColor(R.color.haf_map_stop_stroke));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            stationCanvas.drawCircle(center, center, center, paint);

            mapBitmap = BitmapFactory.decodeResource(talnolorContext.getContext()
                    .getResources(), R.drawable.haf_map_map);
            satelliteBitmap = BitmapFactory.decodeResource(talnolorContext
                    .getContext().getResources(), R.drawable.haf_map_sat);
            nearbyBitmap = BitmapFactory.decodeResource(talnolorContext
                    .getContext().getResources(), R.drawable.haf_map_nearby);
            locationBitmap = BitmapFactory.decodeResource(talnolorContext
                    .getContext().getResources(), R.drawable.haf_map_location);
            zoomOutBitmap = BitmapFactory.decodeResource(talnolorContext
                    .getContext().getResources(), R.drawable.haf_map_zoomout);
            zoomInBitmap = BitmapFactory.decodeResource(talnolorContext
                    .getContext().getResources(), R.drawable.haf_map_zoomin);
            toggleBitmap = BitmapFactory.decodeResource(talnolorContext
                    .getContext().getResources(), R.drawable.haf_map_toggle);
        }
    }

    /**
     * Returns the cached bar on later calls, so the views and listeners below are created at most
     * once per instance.
     */
    private ViewGroup createControlBar() {
        if (controlBar != null) {
            return controlBar;
        } else {
            LinearLayout topBar = new LinearLayout(talnolorContext.getContext());
            topBar.setOrientation(LinearLayout.VERTICAL);
            topBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout buttonBar = new LinearLayout(talnolorContext.getContext());
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonBar.setBackgroundColor(Color.TRANSPARENT);

            // Inflated without a parent, so the bar's views take their sizes from the LinearLayout
            // params given when it is added to buttonBar.
            View barContent = LayoutInflater.from(talnolorContext.getContext())
                    .inflate(R.layout.haf_map_bar, null);

            infoBox = barContent.findViewById(R.id.haf_map_infobox);
            infoMessage = (TextView) barContent
                    .findViewById(R.id.haf_map_infobox_message);

            mapOverlay = new LinearLayout(talnolorContext.getContext());
            mapOverlay.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mapOverlay.setOrientation(LinearLayout.VERTICAL);

            zoomButtonRow = new LinearLayout(talnolorContext.getContext());
            zoomButtonRow.setOrientation(LinearLayout.HORIZONTAL);
            zoomButtonRow.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

            mapOverlay.setGravity(Gravity.RIGHT);
            mapOverlay.addView(zoomButtonRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            mapModeButton = (ImageButton) barContent
                    .findViewById(R.id.map_mapmode);

            if (mapController.isReady()) {
                mapModeButton.setVisibility(View.GONE);
            } else {
                mapModeButton.setImageBitmap(getMapMode() == 1 ? mapBitmap : satelliteBitmap);
                mapModeButton.setOnClickListener(new PlayButtonListener(this));
            }
            stationsButton = (ImageView) barContent.findViewById(R.id.map_stations);
            // With PorterDuff DST_OUT the icon keeps (1 - 0xd0/0xff), about 18 percent, of its
            // alpha, so it looks faded; the DST filter leaves the icon unchanged.
            hiddenStationFilter = new PorterDuffColorFilter(0xd0c0c0c0, PorterDuff.Mode.DST_OUT);
            activeStationFilter = new PorterDuffColorFilter(0xd0c0c0c0, PorterDuff.Mode.DST);
            if (talnolorContext.getController().isTablet()) {
            }
            stationsButton.setVisibility(View.GONE);
            ImageView pos = (ImageView) barContent
                    .findViewById(R.id.map_current_pos);
            pos.setImageBitmap(locationBitmap);
            pos.setOnClickListener(new CenterTrainListener(this));
            if (AppHelper.busy) {
                ImageView toggle = (ImageView) barContent
                        .findViewById(R.id.map_toggle);
                toggle.setImageBitmap(toggleBitmap);
                toggle.setOnClickListener(new OpenMapListener(this));
                toggle.setVisibility(View.VISIBLE);
            }

            barContent.findViewById(R.id.map_live).setVisibility(View.GONE);
            barContent.findViewById(R.id.map_products).setVisibility(View.GONE);

            final ImageView zoomOutIcon = (ImageView) barContent
                    .findViewById(R.id.map_zoom_out);
            zoomOutIcon.setImageBitmap(zoomOutBitmap);
            // A view can only have one parent, and addView throws IllegalStateException otherwise,
            // so the icon is detached from the inflated layout before joining zoomButtonRow.
            if (zoomOutIcon.getParent() != null) {
                ((ViewGroup) zoomOutIcon.getParent()).removeView(zoomOutIcon);
            }

            zoomOutIcon
                    .setBackgroundResource(R.drawable.haf_button_small_left);

            zoomButtonRow.addView(zoomOutIcon, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            zoomOutIcon.setOnClickListener(new ZoomOutListener(this));

            final ImageView zoomInIcon = (ImageView) barContent
                    .findViewById(R.id.map_zoom_in);
            zoomInIcon.setImageBitmap(zoomInBitmap);
            if (zoomInIcon.getParent() != null) {
                ((ViewGroup) zoomInIcon.getParent()).removeView(zoomInIcon);
            }
            zoomInIcon.setBackgroundResource(R.drawable.haf_button_small_right);
            zoomButtonRow.addView(zoomInIcon,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            zoomInIcon.setOnClickListener(new ZoomInListener(this));

            buttonBar
                    .addView(barContent,
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The arrow exists only when the controller animates at construction time, which is
            // why moveTo checks it for null before using it.
            if (mapController.isAnimating()) {
                directionArrow = new ArrowView(
                        talnolorContext);
                directionArrow.setArrowVisible(true);
                directionArrow.setAlpha(255);
                directionArrow.setVisibility(ArrowView.INVISIBLE);
                // Converts 10 density-independent pixels to device pixels, for example 20 pixels
                // on a screen with density 2.0.
                int dp = (int) (10 * talnolorContext.getTalnolorApp().getResources()
                        .getDisplayMetrics().density);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = dp;
                layoutParams.leftMargin = dp;
                buttonBar.addView(directionArrow, 0, layoutParams);
                directionArrow.setOnClickListener(new ClearRouteListener(this));
            }
            topBar.addView(buttonBar,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            controlBar = topBar;
            return controlBar;
        }
    }

    /**
     * Keeps the local copy for getMapMode in step with the mode passed to the controller.
     */
    public void setMapMode(int mode) {
        this.mapMode = mode;
        this.mapController.setMode(mode);
    }

    public int getMapMode() {
        return this.mapMode;
    }

    /**
     * At most one progress task is kept: the previous one is cancelled before the new one replaces
     * it and is returned as the handle callers can cancel.
     */
    public CancellableRequest showProgressDialog(String message, Runnable task) {
        if (currentDialog != null) {
            currentDialog.cancel();
        }
        currentDialog = new ThreadedTask(this, talnolorContext, message, task);
        return currentDialog;
    }

    /**
     * Cancelling the timer first discards whatever an earlier showTimedInfo scheduled, so it
     * cannot act on this newer message; the text itself is set on the UI thread.
     */
    void showInfo(String message) {
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }

        if (infoBox != null) {
            talnolorContext.getTalnolorApp().runOnUiThread(new ShowMessageTask(this, message));
        }
    }

    /**
     * Because showInfo cancels and clears infoTimer first, a new timed message always restarts the
     * full 5000 ms delay instead of sharing the old one.
     */
    public void showTimedInfo(String message) {
        showInfo(message);
        DelayedTask delayedTask = new DelayedTask(talnolorContext,
                new ZoomChangeListener(this));
        infoTimer = new Timer();
        infoTimer.schedule(delayedTask, 5000L);
    }

    void hideInfo() {
        if (infoBox != null) {
            talnolorContext.getTalnolorApp().runOnUiThread(new HideLabelTask(this));
        }
    }

    @Override
    public View getContentView() {
        return contentLayout;
    }

    /**
     * Builds the layers on the first call only, re-adds the map, control bar and flyout views,
     * then chooses a camera position and calls onShow on every layer in panels order.
     */
    @Override
    public void onShowContent() {
        super.onShowContent();

        if (mapSession == null) {
            if (panels == null) {
                Vector<OverlayBase> panelList = new Vector<OverlayBase>();

                this.trainList = new TrainListLayer(this,
                        talnolorContext, mapController);
                // In compact mode the train list layer is still created, since other methods use
                // trainList, but it is not put into panels, so it gets no onShow, moveTo or onTap
                // calls.
                if (!isCompactMode()) {
                    panelList.addElement(this.trainList);
                }
                this.stopPanel = new StationOverlay(this,
                        talnolorContext, mapController);
                panelList.addElement(this.stopPanel);
                this.timetablePanel = new BasemapLayer(this,
                        talnolorContext, mapController);
                panelList.addElement(this.timetablePanel);
                this.sessionPanel = new TrafficLayer(
                        this, talnolorContext, mapController);
                panelList.addElement(this.sessionPanel);
                // Compact mode adds TrainsLayer and a StationStripLayer that attaches to the
                // control bar, giving seven layers instead of the six of the normal layout.
                if (isCompactMode()) {
                    this.trainsPanel = new TrainsLayer(this,
                            talnolorContext, mapController);
                    panelList.addElement(this.trainsPanel);
                    this.stationStrip = new StationStripLayer(this,
                            talnolorContext, mapController, trainsPanel, sessionPanel);
                    this.stationStrip.attachTo(controlBar);
                    panelList.addElement(this.stationStrip);
                }
                this.routeTracker = new SearchLayer(this,
                        talnolorContext, mapController);
                panelList.addElement(this.routeTracker);

                this.infoPanel = new InfoLayer(this, talnolorContext,
                        mapController);
                panelList.addElement(this.infoPanel);

                // The order of panelList becomes the order in which onShow, moveTo, onTap and
                // onRequestEvent reach the layers.
                panels = new OverlayBase[panelList.size()];
                panelList.copyInto(panels);

                if (timetablePanel != null) {
                    timetablePanel.addAttribution(mapOverlay);
                }
                this.infoPanel.attachTo(mapOverlay);

            }

            // Checked on every show, so an available base map layer switches the map to mode 2
            // even after an earlier setMapMode call.
            if (timetablePanel != null && timetablePanel.isAvailable()) {
                setMapMode(2);
            }

            mapController.resume();
            // FrameLayout draws later children above earlier ones, so the map sits at the bottom,
            // the control bar over it and the flyout content on top.
            contentLayout.addView(mapController.getMapView(),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            contentLayout
                    .addView(controlBar, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT
                            | Gravity.TOP));

            if (mapOverlay != null) {
                overlayScreen.setAdditionalContent(mapOverlay);
            }

            contentLayout.addView(overlayScreen.getContentView(),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            // The zoom buttons start hidden and become visible only when moveTo reports camera
            // movement.
            zoomButtonRow.setVisibility(View.INVISIBLE);
            mapController.setInteractive(!talnolorContext.getController().isOffline());
            // setMargins needs controlBar to have layout params, which it got from the addView
            // just above.
            setMargins(marginLeft, marginTop, marginRight, marginBottom);

            // Read before updateMarkers and before any camera change, so the decision below uses
            // the stop layer's state as it was when the screen appeared.
            boolean stopActive = (stopPanel.isEnabled());

            updateMarkers();

            // With short-circuit evaluation, restoreSavedPosition runs only when no stop is
            // active; if it succeeds the whole block is skipped and the live position wins over
            // everything below.
            if (stopActive || !restoreSavedPosition()) {
                // Priority when this block runs: saved state, then pending stops without routes,
                // then the first route's stops, then routeBounds; in busy mode without saved state
                // none of them is used.
                if (!AppHelper.busy || savedState != null) {
                    if (savedState != null) {
                        if (!stopActive) {
                            mapController.restoreState(savedState);
                        }
                        savedState = null;
                    } else if (!pendingPoints.isEmpty() && routes.isEmpty()) {
                        // A single stop is zoomed onto directly with level 12; two or more go
                        // through showPoints so the bounding box of all of them is used.
                        if (pendingPoints.size() == 1) {
                            mapController.zoomOnItem(
                                    pendingPoints.firstElement().item, 12,
                                    false);
                        } else {
                            showPoints(pendingPoints);
                        }
                    } else if (!routes.isEmpty()) {
                        zoomToPoints(routes.firstElement().getStops());
                    } else if (routeBounds != null) {
                        zoomToPoints(routeBounds);
                    }
                }
            }
            for (OverlayBase panel : panels) {
                panel.onShow();
            }
        }
    }

    /**
     * Work is posted to the UI thread, so this may be called from any thread.
     */
    protected void updateMarkers() {
        talnolorContext.getTalnolorApp().runOnUiThread(new UpdateMarkersTask(this));
    }

    /**
     * Removes the three views so the next onShowContent can add them again without the one-parent
     * error; only without mapSession is the camera saved and the map disposed.
     */
    @Override
    public void onHideContent() {
        super.onHideContent();
        // Guards against panels still being null when the screen is hidden before its first show.
        for (OverlayBase panel : panels != null ? panels : new OverlayBase[0]) {
            if (panel != null) {
                panel.onHide();
            }
        }

        contentLayout.removeView(mapController.getMapView());
        contentLayout.removeView(controlBar);
        contentLayout.removeView(overlayScreen.getContentView());

        if (mapSession == null) {
            // The false argument here and the true one in saveLivePosition select two different
            // saves; only this result is kept locally for the next show.
            savedState = mapController.saveState(false);
            saveLivePosition();
            mapController.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapSession == null) {
            mapController.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        if (mapSession == null) {
            // Writes map state into the bundle passed to this hook.
            mapController.writeState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapSession == null) {
            mapController.recycle();
        }
    }

    /**
     * Decides once per activity whether an external map layer takes over; without one, the
     * controller loads state and, in busy mode with nothing saved, zooms to the two corner points
     * from config.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mapSession = mapController.createLayer(talnolorContext, parentScreen);
        if (mapSession == null) {
            mapController.loadState(savedInstanceState);
            if (AppHelper.busy && savedState == null) {
                String lat1s = talnolorContext.getController().getConfig(
                        "LOCATION_LAT1");
                String lat2s = talnolorContext.getController().getConfig(
                        "LOCATION_LAT2");
                String long1s = talnolorContext.getController().getConfig(
                        "LOCATION_LON1");
                String long2s = talnolorContext.getController().getConfig(
                        "LOCATION_LON2");
                // The four config values must be integer strings; a missing or non-numeric value
                // makes Integer.parseInt throw NumberFormatException.
                int lat1 = Integer.parseInt(lat1s);
                int lat2 = Integer.parseInt(lat2s);
                int long1 = Integer.parseInt(long1s);
                int long2 = Integer.parseInt(long2s);

                zoomToPoints(new ItemSnapshot[]{
                        new ItemSnapshot(lat1, long1, 0, null, null),
                        new ItemSnapshot(lat2, long2, 0, null, null)});
            }
        }
    }

    protected void addStop(Location2 pos) {
        addStopWithIcon(pos, null);
    }

    /**
     * Only queues the stop; it becomes visible through the zoom logic in onShowContent or a later
     * marker update, not here.
     */
    protected void addStopWithIcon(Location2 pos, Bitmap icon) {
        pendingPoints.add(new CachedImage(this, pos, icon, false));
    }

    /**
     * Always queues the stop, and also posts a marker to the UI thread when createMarker is true.
     */
    public void addStopAndCenter(Location2 pos, Bitmap icon, boolean createMarker) {
        pendingPoints.add(new CachedImage(this, pos, icon, false));
        if (createMarker) {
            talnolorContext.getTalnolorApp().runOnUiThread(new AddMarkerTask(this, pos, icon));
        }
    }

    /**
     * Matches by reference, not by equals, and removes only the first matching entry.
     */
    public void removeStop(Location2 location) {
        for (CachedImage image : pendingPoints) {
            if (image.item == location) {
                pendingPoints.remove(image);
                talnolorContext.getTalnolorApp().runOnUiThread(new RemoveMarkerTask(this, location));
                // The break right after remove is needed, because continuing a for-each over the
                // Vector after removing from it would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Type 98 is zoomed onto at level 15; any other location is swapped for the first trainList
     * item with the same name, so the map updates the object it already shows.
     */
    public void selectStop(Location2 location) {
        if (location.getType() == 98) {
            mapController.cancelPending();
            mapController.updateItem(location);
            mapController.zoomOnItem(location, 15, false);
        } else {
            mapController.cancelPending();
            if (trainList != null) {
                for (Location2 train : trainList.getItems()) {
                    if (train.getName().equals(location.getName())) {
                        location = train;
                        break;
                    }
                }
            }
            mapController.updateItem(location);
            mapController.centerOn(location);
        }
    }

    public void showStop(Location2 stop) {
        mapController.centerOn(stop);
    }

    /**
     * Back navigates to the parent screen; emptyCommand copies every setting from productQuery
     * into TrainProvider and so needs createSearchQuery to have run first; any other command goes
     * to each layer and then to mapListener.
     */
    @Override
    public void onCommand(Command cmd, TalnolorFragment source) {
        if (cmd == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, null, 9);
        } else if (cmd == TabbedScreen.emptyCommand) {
            selectedProduct = productQuery.getProductCode();
            TrainProvider.getInstance(talnolorContext).setProduct(selectedProduct);
            TrainProvider.getInstance(talnolorContext).setJourneysWithoutRt(
                    productQuery.isJourneysWithoutRt());
            TrainProvider.getInstance(talnolorContext).setZugPosMode(
                    productQuery.getZugPosMode());
            TrainProvider.getInstance(talnolorContext).setNetOverlay(
                    productQuery.isNetOverlay());
            TrainProvider.getInstance(talnolorContext).setOption(
                    productQuery.isOption());
            TrainProvider.getInstance(talnolorContext).setLineOptions(
                    productQuery.getLineOptions());
        } else if (cmd == refreshCommand) {
            createSearchQuery();
        } else {
            for (OverlayBase panel : panels != null ? panels : new OverlayBase[0]) {
                panel.onRequestEvent(cmd, source);
            }
            mapListener.onAction(cmd);
        }
    }

    /**
     * In busy mode clearRoutes runs first, so only this route is kept; outside busy mode routes
     * accumulate and the camera is not moved here.
     */
    protected void showJourneyDetails(RouteSet route, JourneySections path, HttpRequestTask downloader,
                            int routeColorFlags, boolean isFavourite, boolean isVisible, boolean force) {
        LiveMapRoute polyLine = new LiveMapRoute(route, path, downloader, routeColorFlags, isFavourite, isVisible, talnolorContext, this.parentScreen, this);
        // Relies on LiveMapRoute.equals, so asking again for the same route does not zoom again
        // unless force is set.
        boolean newRoute = !polyLine.equals(lastRoute);

        if (AppHelper.busy) {
            clearRoutes();
        }
        routes.add(polyLine);

        if (AppHelper.busy) {
            updateMarkers();
            if (newRoute || force) {
                lastRoute = polyLine;
                zoomToPoints(polyLine.getStops());
            }
        }
    }

    /**
     * Copies each stop's origin Y, origin X, type, bitmap and name into an ItemSnapshot, keeping
     * the input order, and hands the array to zoomToPoints.
     */
    protected void showPoints(Vector<CachedImage> points) {
        ItemSnapshot[] parts = new ItemSnapshot[points.size()];
        int counter = 0;
        for (CachedImage point : points) {
            parts[counter] = new ItemSnapshot(point.item.getOriginY(), point.item.getOriginX(), point.item.getType(), point.bitmap,
                    point.item.getName());
            counter++;
        }
        zoomToPoints(parts);
    }

    /**
     * One point zooms onto that item at level 15; two or more are reduced to their bounding box,
     * with getWidth taken as longitude and getHeight as latitude, and the move is posted to the UI
     * thread.
     */
    protected void zoomToPoints(ItemSnapshot[] sections) {
        if (sections != null && sections.length >= 1) {
            if (sections.length == 1) {
                mapController.zoomOnItem(sections[0].toItem(), 15, false);
            } else {
                // Sentinels start at the opposite extreme so the first non-null point sets all
                // four values; for points (width 200, height 100) and (180, 150) the box is
                // longitude 180 to 200 and latitude 100 to 150.
                int maxLatitude = Integer.MIN_VALUE;
                int maxLongitude = Integer.MIN_VALUE;
                int minLatitude = Integer.MAX_VALUE;
                int minLongitude = Integer.MAX_VALUE;

                for (ItemSnapshot point : sections) {
                    if (point != null) {
                        minLongitude = Math.min(minLongitude, point.getWidth());
                        minLatitude = Math.min(minLatitude, point.getHeight());
                        maxLongitude = Math.max(maxLongitude, point.getWidth());
                        maxLatitude = Math.max(maxLatitude, point.getHeight());
                    }
                }
                // If every entry was null the sentinels stay unchanged and the map is not moved at
                // all.
                if (minLongitude != Integer.MAX_VALUE && minLatitude != Integer.MAX_VALUE && maxLongitude != Integer.MIN_VALUE
                        && maxLatitude != Integer.MIN_VALUE) {
                    talnolorContext.getTalnolorApp().runOnUiThread(new MoveMapTask(this, maxLongitude, minLongitude, maxLatitude, minLatitude));
                }
            }
        }
    }

    protected void setRouteBounds(ItemSnapshot sw, ItemSnapshot ne) {
        routeBounds = new ItemSnapshot[]{sw, ne};
    }

    public void setSelectionListener(StationSelectListener selectionListener, int listenerFlag) {
        this.selectionListener = selectionListener;
        this.listenerFlag = listenerFlag;
    }

    /**
     * A double tap goes to the selection listener with listenerFlag, or opens the station flyout
     * when no listener is set; a single tap on another item clears the stop layer's selection.
     */
    @Override
    public void onItemSelected(Location2 item, boolean doubleTap) {
        if (doubleTap) {
            if (selectionListener != null) {
                selectionListener.onStationSelected(item, listenerFlag);
            } else {
                onItemRemoved(item);
            }
            return;
        }
        // Compared by reference, so a different object for the same station still clears the
        // selection.
        if (item != stopPanel.getSelected()) {
            stopPanel.setSelectedStation((Location2) null);
        }
    }

    /**
     * The message string is used as the key to look up a train in TrainProvider, which becomes the
     * selected train before the route detail is opened; null is ignored.
     */
    @Override
    public void showMessage(String message) {
        if (message != null) {
            TrainInfo currentTrain = TrainProvider.getInstance(
                    talnolorContext).getTrain(message);
            TrainProvider.getInstance(talnolorContext).setSelectedTrain(currentTrain);
            openRouteDetail();
        }
    }

    /**
     * Marks the item in the stop layer, then puts a StationDetailScreen in compact mode or a
     * StationFlyout otherwise into the flyout and shows it.
     */
    @Override
    public void onItemRemoved(Location2 item) {
        stopPanel.setSelectedStation(item);

        if (isCompactMode()) {
            overlayScreen.setPreviousFragment(new StationDetailScreen(
                    talnolorContext, item, this, null));
        } else {
            overlayScreen.setPreviousFragment(new StationFlyout(
                    talnolorContext, item, this, null));
        }
        this.overlayScreen.onShowContent();
    }


    /**
     * Ends any pursuit first, then treats the message as a train key like showMessage does, but
     * shows a TrainFlyout instead of the route detail.
     */
    @Override
    public void showError(String message) {
        stopPursuit();
        TrainInfo currentTrain = TrainProvider.getInstance(talnolorContext)
                .getTrain(message);
        TrainProvider.getInstance(talnolorContext).setSelectedTrain(currentTrain);

        overlayScreen.setPreviousFragment(new TrainFlyout(talnolorContext,
                message, this, null));
        this.overlayScreen.onShowContent();
    }


    @Override
    public void onStart() {
        // Posts the refresh to the UI thread, so it runs after the current lifecycle call returns.
        talnolorContext.getTalnolorApp().runOnUiThread(new RefreshMapTask(this));
    }

    @Override
    public void onStop() {
        if (stopPanel != null) {
            stopPanel.setSelectedStation((Location2) null);
        }
        releaseMap();
    }

    /**
     * Unlike showJourneyDetails this never clears existing routes; in busy mode a new route also
     * refreshes markers and zooms to its stops.
     */
    protected void showJourney(RouteSet route, JourneySections path, int mode,
                                   ConnectionDetailScreen screen, boolean updateList) {
        LiveMapRoute polyLine = new LiveMapRoute(route, path, mode, talnolorContext, this);
        boolean newRoute = !polyLine.equals(lastRoute);

        routes.add(polyLine);

        if (AppHelper.busy) {
            if (newRoute) {
                updateMarkers();
                lastRoute = polyLine;
                zoomToPoints(polyLine.getStops());
            }
        }
    }

    /**
     * Builds a route only to compare it with lastRoute and to get its stops; it is not added to
     * routes, and lastRoute receives a separately built route.
     */
    protected void showJourneyOverview(RouteSet route, JourneySections path, int mode,
                               ConnectionDetailScreen screen, boolean updateList) {
        LiveMapRoute trackedRoute = new LiveMapRoute(route, path, mode, talnolorContext, this);
        boolean newRoute = !trackedRoute.equals(lastRoute);
        if (AppHelper.busy) {
            if (newRoute) {
                lastRoute = new LiveMapRoute(path, -1, false);
                zoomToPoints(trackedRoute.getStops());
            }
        }
    }

    /**
     * Called on camera moves: shows the zoom buttons and restarts their timer, updates the
     * stations button, forwards the move to every layer, toggles highlighted stops at zoom 10 and
     * turns the direction arrow.
     */
    @Override
    public void moveTo(float zoom, float centerX, float centerY) {
        zoomButtonRow.setVisibility(View.VISIBLE);
        startOverlayTimer();
        // The stations button is active only when mapActive is false and zoom is at least 14.5; at
        // zoom 14.0 it gets the faded filter and is disabled.
        if (!mapActive && zoom >= 14.5F) {
            stationsButton.setColorFilter(activeStationFilter);
        } else {
            stationsButton.setColorFilter(hiddenStationFilter);
        }
        stationsButton.setEnabled(!mapActive && zoom >= 14.5F);
        for (OverlayBase panel : panels) {
            panel.moveTo(zoom, centerX, centerY);
        }
        for (Location2 stop : highlightedStops) {
            mapController.showItem(stop, zoom >= 10);
        }
        if (mapController.isAnimating()) {
            if (directionArrow != null) {
                // A center of exactly (0, 0) hides the arrow; otherwise it is shown and rotated by
                // the negated centerX.
                if (centerX == 0 && centerY == 0) {
                    directionArrow.setVisibility(ArrowView.INVISIBLE);
                } else {
                    directionArrow.setVisibility(ArrowView.VISIBLE);
                    directionArrow.setOrientation(-centerX);
                }
            }
        }
    }

    /**
     * Builds a new location named "center" from the selection's height and width fields, or
     * returns null when the controller has no selection.
     */
    public Location2 getCenterStop() {
        if (mapController.getSelection() != null) {
            return new Location2("center", mapController.getSelection().height, mapController.getSelection().width);
        }
        return null;
    }

    /**
     * Cancels the previous timer on every call, so during quick camera moves only the task from
     * the last call stays scheduled, 5000 ms later, with this screen as its listener.
     */
    final void startOverlayTimer() {
        if (overlayTimer != null) {
            overlayTimer.cancel();
        }
        DelayedTask delayedTask = new DelayedTask(talnolorContext, LiveMapScreen.this);
        overlayTimer = new Timer();
        overlayTimer.schedule(delayedTask, 5000L);

    }

    /**
     * Hides the zoom buttons that moveTo made visible.
     */
    @Override
    public void onValueChanged(int value) {
        zoomButtonRow.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears both routes and pending stops; only outside busy mode is the train list emptied too,
     * and the redraw is posted to the UI thread.
     */
    protected void clearRoutes() {
        routes.clear();
        pendingPoints.clear();
        if (!AppHelper.busy) {
            if (trainList != null) {
                trainList.clear(true);
            }
        }
        talnolorContext.getTalnolorApp().runOnUiThread(new RedrawMapTask(this));
    }

    /**
     * Stores the insets, applies them to the control bar, to the flyout only in landscape, and
     * passes them to the controller as map bounds; controlBar must already have layout params.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;

        // New FrameLayout params are built from the current ones, so width and height are kept and
        // only the margins change.
        FrameLayout.LayoutParams buttonBarParams = new FrameLayout.LayoutParams(
                controlBar.getLayoutParams());
        buttonBarParams.setMargins(left, top, right, bottom);

        controlBar.setLayoutParams(buttonBarParams);

        if (overlayScreen.getContentView().getLayoutParams() != null) {
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    overlayScreen.getContentView().getLayoutParams());
            // In portrait the flyout margins are reset to zero, so setMargins(0, 40, 0, 0) shifts
            // the flyout down by 40 pixels only in landscape.
            if (talnolorContext.getTalnolorApp().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                overlayParams.setMargins(left, top, right, bottom);
            } else {
                overlayParams.setMargins(0, 0, 0, 0);
            }
            overlayScreen.getContentView().setLayoutParams(overlayParams);
        }

        mapController.setBounds(left, top, right, bottom);
    }

    /**
     * Copies the vector before clearing it so the UI-thread task still gets every route while the
     * field is already empty for other callers.
     */
    protected void removeRoutes() {
        Vector<LiveMapRoute> routesToRemove = new Vector<LiveMapRoute>(routes);
        routes.clear();
        talnolorContext.getTalnolorApp().runOnUiThread(
                new RemoveRoutesTask(this, routesToRemove));
    }

    /**
     * Same copy-then-clear pattern as removeRoutes, for the queued stops.
     */
    public void removePendingPoints() {
        Vector<CachedImage> stopsToRemove = new Vector<CachedImage>(pendingPoints);
        pendingPoints.clear();
        talnolorContext.getTalnolorApp().runOnUiThread(
                new RemoveStopsTask(this, stopsToRemove));
    }

    /**
     * Needs trainList, which exists only after the first onShowContent.
     */
    protected void resetStops() {
        trainList.onHide();
    }

    /**
     * The screen itself is ignored; any other child goes to the base class and to the flyout.
     */
    @Override
    public void onChildAttached(TalnolorFragment child) {
        if (child != this) {
            super.onChildAttached(child);
            getOverlayScreen().onChildAttached(child);
        }
    }

    /**
     * Shows or hides the map, keeps refreshCommand on the menu at most once and only while active,
     * and installs a default selection listener the first time the map becomes active without one.
     */
    protected void setActive(boolean active) {
        mapController.setVisible(active);
        mapActive = active;
        if (refreshCommand != null) {
            removeMenuItem(refreshCommand);
        }
        if (active) {
            addMenuItem(refreshCommand);
        }
        if (active && selectionListener == null) {
            selectionListener = new MarkerSelectListener(this);
        }
        // In busy mode the route tracker layer is always hidden and then shown again only when
        // active, and the saved live position is applied.
        if (AppHelper.busy) {
            if (routeTracker != null) {
                routeTracker.onHide();
                if (active) {
                    routeTracker.onShow();
                }
            }
            restoreSavedPosition();
        }
    }

    public boolean isActive() {
        return mapActive;
    }

    /**
     * Returns true only when live mode and the active flag are both set and TrainProvider has a
     * saved position, which is then applied with its stored zoom, bearing and tilt.
     */
    public boolean restoreSavedPosition() {
        if (liveEnabled && mapActive) {
            ItemSnapshot position = TrainProvider.getInstance(
                    talnolorContext).getSavedPosition();
            if (position != null) {
                mapController.setBoundsWithPadding(position.getWidth(),
                        position.getHeight(), TrainProvider.getInstance(
                                talnolorContext).getZoom(),
                        TrainProvider.getInstance(
                                talnolorContext).getBearing(),
                        TrainProvider.getInstance(
                                talnolorContext).getTilt());
                return true;
            }
        }
        return false;
    }

    /**
     * Has no effect unless live mode is on and the map is active, matching the condition in
     * restoreSavedPosition.
     */
    public void saveLivePosition() {
        if (liveEnabled && mapActive) {
            mapController.saveState(true);
        }
    }

    /**
     * Takes longitude first but hands latitude first to zoomTo; the stored routeBounds holds the
     * same point twice, so a later zoomToPoints gets a box with zero width and height.
     */
    public void showLocation(int lon, int lat) {
        if (mapController != null) {
            mapController.zoomTo(lat, lon, 12, false);
        }
        routeBounds = new ItemSnapshot[]{new ItemSnapshot(lat, lon, 0, null, null),
                new ItemSnapshot(lat, lon, 0, null, null)};
    }

    public void setLiveEnabled(boolean liveEnabled) {
        this.liveEnabled = liveEnabled;
    }

    /**
     * Only index 0 is handled: in busy mode a pending product page applies its choice, otherwise
     * navigation in the current stack is triggered with this screen.
     */
    @Override
    public void onToggle(boolean value, int index) {
        if (index == 0) {
            if (AppHelper.busy && productQuery.isPending()) {
                productQuery.apply();
            } else {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
            }
        }
    }

    /**
     * Forwards x and y to every layer's onTap, but only while the flyout content is not shown.
     */
    @Override
    public void scrollBy(int x, int y) {
        if (overlayScreen == null || !overlayScreen.isContentShown()) {
            for (OverlayBase panel : panels) {
                panel.onTap(x, y);
            }
        }
    }

    /**
     * Does nothing without a current train; otherwise builds a one-item connection list from the
     * train's data and opens a stopover screen by triggering its einButton command.
     */
    public void openRouteDetail() {
        LiveMapScreen self = this;
        TalnolorDateTime date = new TalnolorDateTime();
        TrainInfo currentTrain = TrainProvider.getInstance(
                talnolorContext).getCurrentTrain();
        if (currentTrain != null) {
            // The departure time must be "hours:minutes" with numeric parts; "9:05" sets hour 9
            // and minute 5.
            String[] departureTimeParts = TalnolorUtils.split(currentTrain
                    .getDepartureTime(), ":");
            date.setField(Calendar.HOUR_OF_DAY, Integer
                    .parseInt(departureTimeParts[0]));
            date.setField(Calendar.MINUTE,
                    Integer.parseInt(departureTimeParts[1]));

            // The raw date is used when present and non-empty, else the formatted date; both are
            // split on dots as day, month, year.
            String[] dateParts = TalnolorUtils.split(
                    currentTrain.getRawDate() != null
                            && currentTrain.getRawDate().length() > 0 ? currentTrain
                            .getRawDate() : currentTrain.getDate(), ".");
            date.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(
                    dateParts[0]));
            // Calendar months count from zero, so a month part of 3 is stored as 2.
            date.setField(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
            int yValue = Integer.parseInt(dateParts[2]);
            // Two-digit years are taken as 20xx
            if (yValue < 2000) {
                yValue += 2000;
            }
            date.setField(Calendar.YEAR, yValue);

            // The "livemap" stack is opened later only when another stack is current.
            if (!talnolorContext.getTalnolorApp().getCurrentStackName().equals(
                    "livemap")) {
                talnolorContext.getTalnolorApp().openStackLater("livemap");
            }
            MenuItemData menuItem = new MenuItemData(currentTrain.getTripId(),
                    0, 0, date.getDaysSince1980(), date.getHhmm(),
                    currentTrain.getRemark() != null ? currentTrain.getRemark() : "");
            menuItem.setTitle(currentTrain.getRoute(), 0);
            // Origin and destination carry only names, with both coordinates 0; the request time
            // comes from the menu item's day offset and minutes.
            ConnectionRequest request = new ConnectionRequest(new Location2(
                    currentTrain.getOrigin(), 0, 0),
                    new Location2(currentTrain.getDestination(), 0, 0),
                    TalnolorDateTime.fromDateAndHhmm(menuItem.getDayOffset(),
                            menuItem.getTimeMinutes(0)));
            request.setRequestTime(request.getRequestTime());
            Vector<MenuItemData> items = new Vector<MenuItemData>();
            items.add(menuItem);

            LocalConnections list = new LocalConnections(request, items);
            RouteSet route = new RouteSet(request, list, null, null);
            StopoverInfoScreen screen = new StopoverInfoScreen(
                    talnolorContext, menuItem, route, AppHelper.busy ? null
                    : self);
            screen.setStopoverIndex(0);
            screen.onCommand(screen.einButton, screen);
        }
    }

    /**
     * Inverts the current overlay state and locks the map to the new value; the notice is chosen
     * after the change, and the result is false when there is no controller.
     */
    public boolean toggleTrainPursuit() {
        boolean success = true;
        if (mapController != null) {
            boolean newValue = !mapController.hasOverlays();
            mapController.setLocked(newValue);
            showTimedInfo(Texts.getText(mapController.hasOverlays() ? "LIVEMAP_TRAIN_PURSUIT_ON" : "LIVEMAP_TRAIN_PURSUIT_OFF"));
            success = newValue;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Same pattern as toggleTrainPursuit, but driven by hasItems and setAnimated.
     */
    public boolean toggleSelectedTrainOnly() {
        boolean success = true;
        if (mapController != null) {
            boolean newValue = !mapController.hasItems();
            mapController.setAnimated(newValue);
            showTimedInfo(Texts.getText(mapController.hasItems() ? "LIVEMAP_ONLY_SELECTED_TRAIN_ON" : "LIVEMAP_ONLY_SELECTED_TRAIN_OFF"));
            success = newValue;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Acts as a toggle: with a pursued route it cancels it and returns false; otherwise a train
     * with a route starts a background load and returns true.
     */
    public boolean showRoute(TrainInfo currentTrain) {
        boolean success = false;
        if (pursuedRoute != null) {
            cancelPursuit();
        } else if (currentTrain != null && currentTrain.getRoute() != null) {
            if (mapController != null) {
                showTimedInfo(Texts.getText("LIVEMAP_TRAIN_LOAD_ROUTE"));
            }
            startRouteLoad(currentTrain);
            success = true;
        }
        return success;
    }

    /**
     * Removes the route from the map and from routes and clears the field; touch is disabled
     * whenever a controller exists, even without a route.
     */
    private void cancelPursuit() {
        if (pursuedRoute != null) {
            mapController.removeOverlayItem(pursuedRoute);
            routes.remove(pursuedRoute);
            pursuedRoute = null;
        }
        if (mapController != null) {
            mapController.setTouchEnabled(false);
        }
    }

    /**
     * Loading runs on a new thread, so the task must not touch views directly.
     */
    private void startRouteLoad(TrainInfo currentTrain) {
        Thread tourThread = new Thread(new LoadRouteTask(
                this, currentTrain));
        tourThread.start();
    }

    public Vector<Location2> getStops() {
        Vector<Location2> stops = new Vector<Location2>();
        for (CachedImage bubble : pendingPoints) {
            stops.add(bubble.item);
        }
        return stops;
    }

    /**
     * Returns the live vector, not a copy, unlike getStops.
     */
    public Vector<LiveMapRoute> getRoutes() {
        return routes;
    }

    public boolean isCompactMode() {
        return this.compactMode;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    /**
     * Hides the info panel before showing it for the new item, so only one item is displayed at a
     * time.
     */
    public void showInfoPanel(Location2 item) {
        hideInfoPanel();
        this.infoPanel.show(item);
    }

    public boolean isInfoPanelVisible() {
        return this.infoPanel.isVisible();
    }

    public void hideInfoPanel() {
        this.infoPanel.hide();
    }

    /**
     * For type 98 the station takes its coordinates from the controller's last selection and is
     * skipped when there is none; otherwise it is selected, shown and centered directly.
     */
    public void showStopInRoute(Location2 station, float speed) {
        if (station.getType() == 98) {
            ItemSnapshot selection = mapController.getLastSelection();
            if (selection != null) {
                station.setOriginX(selection.getHeight());
                station.setOriginY(selection.getWidth());
                stopPanel.setEnabled(true);
                stopPanel.setSelectedStation(station);
                stopPanel.onShow();
                stopPanel.centerOnSelected();
            }
        } else {
            stopPanel.setEnabled(true);
            stopPanel.setSelectedStation(station);
            stopPanel.onShow();
            stopPanel.centerOnSelected();
        }
    }

    /**
     * Creates a new product page on every call and fills it from TrainProvider, the reverse of the
     * copy done in onCommand for emptyCommand.
     */
    private void createSearchQuery() {
        this.productQuery = new LiveMapProductPage(
                talnolorContext, this, 0, this, false);
        selectedProduct = TrainProvider.getInstance(
                talnolorContext).getSelectedProduct();
        if (selectedProduct != null) {
            this.productQuery.restoreSelection(0, selectedProduct);
        }
        this.productQuery.setJourneysWithoutRt(TrainProvider.getInstance(talnolorContext)
                .isJourneysWithoutRt());
        this.productQuery.setZugPosMode(TrainProvider.getInstance(talnolorContext)
                .getZugPosMode());
        this.productQuery.setNetOverlay(TrainProvider.getInstance(
                talnolorContext).isNetOverlay());
        this.productQuery.setOption(TrainProvider.getInstance(talnolorContext)
                .isOption());
        this.productQuery.setLineOptions(TrainProvider.getInstance(talnolorContext)
                .getLineOptions());

        // Busy mode shows the page as a fragment with a title; otherwise it is pushed onto the
        // current stack with this screen.
        if (AppHelper.busy) {
            this.productQuery.setTitle(Texts.getText("CR_PROD"));
            talnolorContext.getTalnolorApp().showFragment(this.productQuery);
        } else {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this.productQuery, this, 7);
        }
    }
}
