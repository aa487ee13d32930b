/*
 * Shows the info rows for one section of a journey, chosen by stopoverIndex, and lets the user
 * expand its stops or open a map, a connection search or a station from it. onCommand handles menu
 * commands and selected rows. Actions that need the server set viewMode and call startCommand,
 * which hands this screen to a WaitDialog kept in request. run() then reads viewMode to load the
 * stops or the rg ids through that dialog's connection. refreshView rebuilds every row from the
 * shared state (lineActive, useStopoverPath, refreshed, infoTitle) after each change, and a timer
 * aligned to full minutes starts while the screen is shown. The fetched rg ids also feed
 * updateCurrentLayout and the route point helpers for other components.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.JourneyListModel;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * info about a train and its stops on a connection
 */
public class StopoverInfoScreen extends TabbedScreen implements ActionListener,
        ValueListener, PageListener, StationSelectListener, Runnable {

    /**
     * The dialog of the current server action. run(), showMapView and the error check in
     * findRgPointsLegacy use it, so startCommand and onShowContent set it before the action
     * starts.
     */
    private CancellableRequest request;
    /**
     * Set by onCommand or onShowContent before a request starts. run() reads it to pick the load,
     * and UNDEF makes run() do nothing.
     */
    private ViewMode viewMode = ViewMode.UNDEF;
    /**
     * various config references
     */
    private JourneySections journey = null;
    /**
     * When null, refreshView skips the menu toggle and isNoSubscription returns false.
     */
    private RouteSet context = null;
    /**
     * The fragment passed to the last requestStopover call. onPageChanged goes to it for page 2,
     * and it is null until the first call.
     */
    private TalnolorFragment callback = null;

    /**
     * index of the selected stopover
     */
    private int stopoverIndex = 0;
    /**
     * flags to control stopover display on train
     */
    private boolean useStopoverPath = false;
    /**
     * timers to support live view of information
     */
    private Timer refreshTimer = null;

    /**
     * True while the stop list is expanded. refreshView adds the group details only then, and
     * onShowContent reloads the map only for an expanded list.
     */
    private boolean lineActive = false;
    private final int stateNone = 0;
    private final int stateActive = 1;
    public final Command einButton = new Command(Texts.getText("TRAIN_EIN"),
            Command.OPTION, 5);
    private final Command ausButton = new Command(Texts.getText("TRAIN_AUS"),
            Command.OPTION, 5);
    private final Command refreshButton = new Command(
            Texts.getText("CMD_ECHTINF"), Command.TYPE_ACTION, 4);
    private String infoTitle = null;
    private ListItem[] items = null;
    /**
     * Package visible so RgRequestListener can check it. When set, server statuses and errors open
     * no dialog.
     */
    boolean suppressErrors = false;
    private boolean showMap = true;

    /**
     * Train number from the last fetchConnectionIds. A value of -1 here or in the other two rg
     * fields means no ids are known, and updateCurrentLayout then returns null.
     */
    private int rgFirst = -1;

    /**
     * Cycle value from the same StopoverResult.
     */
    private int rgSecond = -1;

    /**
     * puicCode value from the same StopoverResult.
     */
    private int rgThird = -1;

    /**
     * Built once by updateCurrentLayout and then returned unchanged, even if later fetches change
     * the rg ids.
     */
    String tripId;

    /**
     * Set from the StopoverRequest after each requestStopover. When true, refreshView adds the
     * cancel-stop row.
     */
    private boolean refreshed = false;

    private TalnolorDateTime startPoint = null;

    private TalnolorDateTime endPoint = null;

    private String pendingTitle = null;

    private String pendingSubtitle = null;

    /**
     * True from construction until the end of the first onShowContent, so only that first showing
     * can pick MAPFORCE.
     */
    private boolean forceMapMode = false;
    /**
     * The screen that back, the info row and the fallback row navigate to.
     */
    private TalnolorFragment parentHandler;
    /** the row this screen was opened from */
    private android.view.View anchor;

    /**
     * constructor that assigns references and sets up the view
     *
     */
    public StopoverInfoScreen(AppContext context, JourneySections journey,
            RouteSet settings, TalnolorFragment parentHandler) {
        super(context);

        forceMapMode = true;

        AppHelper.applyIcon(einButton, new CachedImage(talnolorContext,
                "haf_options", "EXPAND"));
        AppHelper.applyIcon(ausButton, new CachedImage(talnolorContext,
                "haf_options", "COLLAPSE"));
        AppHelper.applyIcon(refreshButton, new CachedImage(talnolorContext,
                "haf_action_refresh"));
        this.journey = journey;
        this.context = settings;
        this.parentHandler = parentHandler;

        addMenuItem(okCommand);
        addMenuItem(backCommand);

        // The live refresh command is not offered in offline mode.
        if (!SettingsScreen.isOfflineMode(talnolorContext)) {
            addMenuItem(refreshButton);
        }
        // Menu commands come back to onCommand through this listener.
        setMenuListener(this);

        interactive = false;
        active = false;
    }

    /* **************************** private methods **************************** */

    private synchronized void refreshView() {
        // Set when a TrainInfoScreen instance exists and its layout update succeeds. It moves the
        // take-as-my-train row below the stop rows.
        boolean trainInfo = false;
        if (!talnolorContext.getController().isSimpleMode() && context != null) {
            // The menu toggles between expand and collapse only for non-JourneyListModel journeys
            // with the fallback on. It shows collapse only when the list is expanded, stops are
            // loaded and the stopover path is off, the same case in which einButton opens the list
            // in place.
            if (context.isFallbackOn()
                    && !(journey instanceof JourneyListModel)
                    && talnolorContext.getController().trainInfoLoadStopoverIfP2w()) {
                if (lineActive && journey.hasStops(stopoverIndex)
                        && !useStopoverPath) {
                    removeMenuItem(einButton);
                    addMenuItem(ausButton);
                } else {
                    removeMenuItem(ausButton);
                    addMenuItem(einButton);
                }
            }
        }
        // Read before the rows are rebuilt so showTabsAt can restore the selection.
        int actSelection = getSelectedIndex();

        if (TrainInfoScreen.getInstance() != null
                && TrainInfoScreen.getInstance().updateCurrentLayout()) {
            trainInfo = true;
        }

        // The order of the builder calls is the row order. The selection keys given here (info,
        // mytrain, aus/ein, showmap, sot) are the strings onCommand compares against, so both must
        // change together.
        TrainInfoBuilder builder = new TrainInfoBuilder(talnolorContext, context,
                journey, stopoverIndex);
        builder.showInfoBox("info", useStopoverPath, infoTitle);
        builder.addSeparatorRow();

        builder.addOfflineHint();
        builder.addFavoriteLegend();

        // With trainInfo false, the my-train row sits above the stops toggle. With trainInfo true,
        // it is added further down, after the cancel-stop row.
        if (canShowAsMyTrain() && !trainInfo) {
            builder.addTakeAsMyTrainButton("mytrain", true);
        }

        builder.addStopsToggleButton("aus", "ein", lineActive);
        if (lineActive) {
            // The flag is true only when TRAININFO_STOPS_NOT_CLICKABLE is exactly "1".
            builder.addGroupDetails("1".equals(talnolorContext.getController()
                    .getConfig("TRAININFO_STOPS_NOT_CLICKABLE")));
        }

        if (refreshed) {
            builder.addCancelStopButton();
        }

        if (canShowAsMyTrain() && trainInfo) {
            builder.addTakeAsMyTrainButton("mytrain", false);
        }

        if (showMap) {
            builder.addMapButton("showmap");
        }

        builder.addSearchFromTrainButton("sot");

        builder.addRunsSeparator();
        builder.addHintRow();
        builder.addNoRealtimeHint();
        builder.addNoGuaranteeHint();

        showTabsAt(builder.getItems(), actSelection);
    }

    private boolean canShowAsMyTrain() {
        // Returns false for user type 2 without a subscription, and also unless
        // TRAININFO_SHOW_TAKE_AS_MY_TRAIN is exactly "1".
        return !isNoSubscription()
                && "1".equals(talnolorContext.getController().getConfig(
                        "TRAININFO_SHOW_TAKE_AS_MY_TRAIN"));
    }

    /* **************************** b-logic **************************** */
    /**
     * handles the menu commands and the selected list rows
     */
    @Override
    public void onCommand(Command command, TalnolorFragment parent) {

        // The selected row of the current tab. Its selection string picks the action below. A row
        // with a null selection ends in the return to the parent unless it is a track row.
        ListItem item = getCurrentTab();

        // Back, and OK on the info row, both return to parentHandler. While AppHelper.busy, the
        // map routes are cleared first.
        if ((command == backCommand)
                || ((command == okCommand) && (item.getSelection() != null) && item
                        .getSelection().equals("info"))) {

            if (AppHelper.busy)
                talnolorContext.getTalnolorApp().getMapFragment().clearRoutes();

            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentHandler,
                    this, 9);

            return;
        }

        if (command == okCommand) {
            // OK on a hidden row does nothing.
            if (MessageDialog.isHidden(item)) {
                return;
            }

            // The ein and aus rows reuse the menu command branches, so a row and the menu take the
            // same path.
            if (item.getSelection() != null
                    && item.getSelection().equals("ein")) {
                onCommand(einButton, parent);
            } else if (item.getSelection() != null
                    && item.getSelection().equals("aus")) {
                onCommand(ausButton, parent);
            } else if (item.getSelection() != null
                    && item.getSelection().startsWith("him")) {
                // Rows keyed with a him prefix show their own text in an info dialog.
                talnolorContext.getTalnolorApp().dispatchAction(
                        new MessageDialog(talnolorContext, Texts.getText("CAP_INFO"), item
                                .getDefaultText(), this, 0));
            } else if (TrainInfoBuilder.isTrackRow(item)) {
                // show the location
                String stationId = (String) ((Vector) item.getTag())
                        .elementAt(0);
                // Track row tags hold the station id at 0, its type at 1 and the two keys at 4 and
                // 5. A different tag layout fails these casts.
                int stationType = ((Integer) ((Vector) item.getTag())
                        .elementAt(1)).intValue();
                int downKey = ((Integer) ((Vector) item.getTag()).elementAt(4))
                        .intValue();
                int upKey = ((Integer) ((Vector) item.getTag()).elementAt(5))
                        .intValue();

                // A station that is not in StopCache gets a bare Location2 of type 1 carrying only
                // the id.
                Location2 sts = StopCache.getStation(talnolorContext, stationId);
                if (sts == null) {
                    sts = new Location2(stationId);
                    sts.setType(1);
                }

                Vector itemTags = journey.getStops(stopoverIndex);
                Vector itemPath = journey.getPaths(stopoverIndex);
                // While AppHelper.busy, the station takes as its origin the path point at the
                // row's position in the stop list. This needs the row itself to be in that list
                // and the path list to be longer than that position.
                if (AppHelper.busy) {
                    if ((itemTags != null) && (itemTags.indexOf(item) >= 0)
                            && (itemPath != null)
                            && itemPath.size() > itemTags.indexOf(item)) {
                        int[] tempP = (int[]) itemPath.get(itemTags
                                .indexOf(item));
                        sts.setOriginX(tempP[0]);
                        sts.setOriginY(tempP[1]);
                    }
                }

                LocationInfoScreen.showLocationForTimetable(talnolorContext, sts,
                        item.getDefaultText(), stationType, this, journey,
                        downKey, upKey);

            } else if (item.getSelection() != null
                    && item.getSelection().equals("showmap")) {
                // The map and connection-search rows only set viewMode and start the wait dialog;
                // run() does the loading.
                this.viewMode = ViewMode.MAP;
                startCommand("FOOTP_LOAD");

            } else if (item.getSelection() != null
                    && item.getSelection().equals("sot")) {
                this.viewMode = ViewMode.SOT;
                startCommand("SOT_LOAD");

            } else if (item.getSelection() != null
                    && item.getSelection().equals("mytrain")) {
                // Opens a TrainInfoScreen for the same journey and section in the my_train stack.
                talnolorContext.getTalnolorApp().navigateTo(
                        new TrainInfoScreen(talnolorContext, context, journey, stopoverIndex, null),
                        null, "my_train", 12);

            } else {
                // return to the parent screen
                talnolorContext.getTalnolorApp().navigateInCurrentStack(parentHandler,
                        this, 9);
            }

            return;
        }

        // viewMode is left unchanged, so run() repeats the last line, map or search load, and does
        // nothing while viewMode is still UNDEF.
        if (command == refreshButton && journey != null) {
            startCommand("CMD_ECHTINF");
            return;
        } else

        if (command == einButton && journey != null) {
            // open line view
            this.viewMode = ViewMode.LINE;
            boolean updateInplace = false;

            if (journey instanceof JourneyListModel) {
                // A JourneyListModel can fill in its own stops through loadStops, so the line
                // view is always shown in place without a server request.
                updateInplace = true;
                if (!journey.hasStops(stopoverIndex)) {
                    // load the stops into the journey model
                    ((JourneyListModel) journey)
                            .loadStops(this.talnolorContext);
                }
            }

            // Reads as updateInplace || (stops known && not stopover path). A JourneyListModel
            // always opens in place; other journeys open in place only when their stops are
            // already loaded.
            if (updateInplace || journey.hasStops(stopoverIndex)
                    && !useStopoverPath) {

                this.lineActive = true;

                // When this screen is current, only the rows are rebuilt. Otherwise this screen is
                // navigated to: with null and code 9 when the livemap stack starts with a
                // StopoverInfoScreen, else with parentHandler and code 7.
                if (talnolorContext.getTalnolorApp().getCurrentFragment() == this) {
                    refreshView();
                } else {
                    if (talnolorContext.getTalnolorApp().getFirstFragmentOfStack(
                            "livemap") instanceof StopoverInfoScreen) {
                        talnolorContext.getTalnolorApp().navigateInCurrentStack(this,
                                null, 9);
                    } else {
                        talnolorContext.getTalnolorApp().navigateInCurrentStack(this,
                                parentHandler, 7);
                    }
                }

            } else {
                // The stops are not loaded yet. The wait dialog loads them, and run() goes on to
                // handleLineOrMap because viewMode is LINE.
                StopoverInfoScreen.this
                        .startCommand("CMD_STOPOVER_EIN");
            }

            return;
        } else

        if (command == ausButton) {
            // close line view
            this.lineActive = false;
            refreshView();
            return;
        }

    }

    private void startCommand(String loadCommandKey) {
        // The dialog is stored before it is dispatched, so run() finds its connection in request.
        // This screen is given to the dialog as well.
        request = new WaitDialog(talnolorContext,
                Texts.getText(loadCommandKey),
                this, this, 0);

        talnolorContext.getTalnolorApp().dispatchAction((WaitDialog) request);
    }

    /**
     * runs the pending request for the current view mode
     */
    @Override
    public void run() {

        // MAP and MAPFORCE share the loader with LINE; UNDEF does nothing.
        if (viewMode == ViewMode.SOT) {
            showConnection();

        } else if (viewMode == ViewMode.LINE || viewMode == ViewMode.MAP
                || viewMode == ViewMode.MAPFORCE) {
            handleLineOrMap();
        }
    }

    private void showConnection() {
        // Without rg ids, nothing is shown.
        if (fetchConnectionIds(this, request.getConnection(),
                stopoverIndex)) {
            // compose the destination
            String itemDest;
            TalnolorDateTime depT;
            TalnolorDateTime arrT;
            Location2 sts = null;

            // A JourneyConnection gives the destination name, station value, path point and both
            // times straight from the journey. The times are built from its day offset and the
            // section's time values.
            if (journey instanceof JourneyConnection) {
                int[] pt = journey.getPath(stopoverIndex);

                itemDest = journey.getTimeLabel(stopoverIndex);
                sts = new Location2(itemDest, journey
                        .getAddedTime(stopoverIndex), pt[0], pt[1]);

                depT = TalnolorDateTime.fromDateAndHhmm(
                        journey.getDayOffset(), journey
                                .getTimeMinutes(stopoverIndex));

                arrT = TalnolorDateTime.fromDateAndHhmm(
                        journey.getDayOffset(), journey
                                .getTimeValue(stopoverIndex));

            } else {
                // Other journeys need their stop list. It is loaded here first, and a failed load
                // ends the method.
                if (journey.getStops(stopoverIndex) == null) {
                    if (!requestStopover(this, request.getConnection(),
                            stopoverIndex)) {
                        return;
                    }
                }

                Vector paths = journey.getPaths(stopoverIndex);
                int[] point = paths == null ? null : (int[]) paths
                        .firstElement(); // this lists the first point on
                // the route

                if (point == null) {
                    // A missing first path point is reported as a stopover error.
                    talnolorContext.getTalnolorApp().dispatchAction(
                            new MessageDialog(talnolorContext,
                                    Texts.getText("CAP_ERROR"), Texts
                                            .getText("STOPOVER_ERR"), this,
                                    0));

                    return;
                }

                Vector itemTags = journey.getStops(stopoverIndex);
                // The first stop's tags give the start name (0), its type (1) and the departure
                // time (2). The last stop's tag 6 gives the arrival time.
                Vector firstTags = (Vector) ((ListItem) itemTags.firstElement())
                        .getTag();
                itemDest = (String) firstTags.elementAt(0);
                sts = new Location2(itemDest, ((Integer) firstTags
                        .elementAt(1)).intValue(), point[0], point[1]);

                // use timing info of first and last stop to parameterize
                // dialog

                depT = (TalnolorDateTime) firstTags.elementAt(2);
                arrT = (TalnolorDateTime) ((Vector) ((ListItem) itemTags
                        .lastElement()).getTag()).elementAt(6);
            }

            String itemStart = journey.getDisplayName(stopoverIndex);
            // With the stopover path on, the start text comes from getFromText at position 0
            // instead of the section name.
            if (useStopoverPath) {
                itemStart = journey.getFromText(stopoverIndex, 0);
            }

            ConnectionRequestScreen sot = new ConnectionRequestScreen(
                    talnolorContext);

            // The search screen gets the three rg ids that fetchConnectionIds has just set.
            sot.setTrain(rgFirst, rgSecond, rgThird, itemStart, sts,
                    depT, arrT);

            talnolorContext.getTalnolorApp().navigateTo(sot, null, "connection",
                    12);
        }
    }

    private void handleLineOrMap() {
        // recover and display stopover
        if (requestStopover(this, request.getConnection(),
                stopoverIndex)) {
            // Only LINE expands the list and returns to this screen; MAP and MAPFORCE go on to the
            // map view. Nothing happens when the stopover load fails.
            if (viewMode == ViewMode.LINE) {
                lineActive = true;
            }

            if (viewMode == ViewMode.LINE) {
                refreshView();
                if (talnolorContext.getTalnolorApp().getFirstFragmentOfStack(
                        "livemap") instanceof StopoverInfoScreen) {
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this,
                            null, 9);
                } else {
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this,
                            parentHandler, 7);
                }
                return;
            }

            showMapView();
        }
    }

    private void showMapView() {
        // A null path list or a null first point is reported as a stopover error. For a null list,
        // the dialog is skipped while suppressErrors is set.
        Vector points = journey.getPaths(stopoverIndex);
        if (points != null) {
            String name = journey.getTimeLabel(stopoverIndex);

            if (points.elementAt(0) != null) {
                BasePage bp = de.talnolor.framework.BasePage.create(
                        talnolorContext, this);

                // The last flag is true only for MAPFORCE.
                bp.showJourneyDetails(context, journey, request.getConnection(),
                        stopoverIndex, true, false,
                        viewMode == ViewMode.MAPFORCE);
                // While AppHelper.busy, the map page is navigated to with null in place of this
                // screen.
                talnolorContext.getTalnolorApp().navigateInCurrentStack(bp,
                        AppHelper.busy ? null : this, 7);

            } else {
                talnolorContext.getTalnolorApp().dispatchAction(
                        new MessageDialog(talnolorContext,
                                Texts.getText("CAP_ERROR"), Texts
                                        .getText("STOPOVER_ERR"), this,
                                0));
            }

        } else {
            System.out.println("Talnolor Log No data known");
            if (!this.suppressErrors) {
                talnolorContext.getTalnolorApp().dispatchAction(
                        new MessageDialog(talnolorContext,
                                Texts.getText("CAP_ERROR"), Texts
                                        .getText("STOPOVER_ERR"), this,
                                0));
            }
            return;
        }
    }

    /**
     * Loads the stopovers of the selected section and updates the display
     */
    /**
     * Keeps the row view this screen is opened from.
     */
    public void setAnchor(android.view.View anchor) {
        this.anchor = anchor;
    }

    public boolean requestStopover(TalnolorFragment par, HttpRequestTask request,
            int index) {
        // Returns false at once when the controller disables stopover loading, leaving the index
        // and callback unchanged.
        if (!talnolorContext.getController().trainInfoLoadStopoverIfP2w()) {
            return false;
        }

        this.stopoverIndex = index;
        // The caller is kept for page 2 in onPageChanged.
        this.callback = par;

        StopoverRequest sr = new StopoverRequest(
                talnolorContext, context.getSettings(),
                journey, stopoverIndex, useStopoverPath);

        // Status codes and errors of this load go through an RgRequestListener tied to this screen
        // and the given task.
        RouteSet data = sr.buildRequest(new RgRequestListener(this, request));

        // A null result or a cancelled task means failure, and the view is not rebuilt.
        if (data == null) {
            return false;
        }

        if (request.isCancelled()) {
            return false;
        }

        refreshed = sr.isCancelled();

        // The view is rebuilt with the new stops before returning. Cancellation is checked again
        // afterwards, so a cancel during the rebuild still yields false.
        refreshView();

        return !request.isCancelled();
    }

    private boolean isNoSubscription() {
        return context != null
                && context.getSettings().getUserType() == 2
                && context.getSettings().getSubscription() == null;
    }

    /* ******************** interface methods **********************/
    /**
     * Enables a timer to refresh the trip display when the minutes tick
     */
    @Override
    public void onValueChanged(int value) {
        // Each call rebuilds the rows and replaces the timer held in refreshTimer, cancelling the
        // old one first.
        refreshView();
        // need to refresh at 60 seconds after the minutes change
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        // schedule the timer to minutes modulo 60 seconds
        DelayedTask dt = new DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        // The delay runs to the next full minute. At 12.5 s past a minute, now % 60000 is 12500,
        // so the task fires after 47500 ms; exactly on the minute it waits the full 60000 ms.
        refreshTimer
                .schedule(dt, 60000 - (new Date().getTime() % 60000));

        return;
    }

    /**
     * Activates the screen and enables the live refresh logic
     */
    @Override
    public void onShowContent() {
        super.onShowContent();

        refreshView();
        // While AppHelper.busy with an expanded list, the map fragment's progress dialog becomes
        // the request. viewMode is set to MAP, or to MAPFORCE on the first showing, so a later
        // run() loads the map.
        if (AppHelper.busy) {
            if (lineActive) {
                this.viewMode = this.forceMapMode ? ViewMode.MAPFORCE
                        : ViewMode.MAP;

                request = talnolorContext.getTalnolorApp().getMapFragment()
                        .showProgressDialog(Texts.getText("CMD_STOPOVER_UPD"), this);
            }
        }
        forceMapMode = false;

        // schedule the timer to minutes modulo 60 seconds
        DelayedTask dt = new DelayedTask(talnolorContext, this);
        // Uses the same full-minute alignment as onValueChanged.
        refreshTimer = new Timer();
        refreshTimer
                .schedule(dt, 60000 - (new Date().getTime() % 60000));
    }

    @Override
    public void onHideContent() {
        super.onHideContent();
        // kill the timer too, if it exists
        if (refreshTimer != null) {
            // Stops the minute refresh while the screen is hidden.
            refreshTimer.cancel();
        }
    }

    /* *********************** misc. accessors *******************************/

    /**
     * sets the index of the selected stopover
     */
    public void setStopoverIndex(int newIndex) {
        this.stopoverIndex = newIndex;
    }

    /**
     * sets a custom title for the info box
     */
    public void setInfoTitle(String newTitle) {
        this.infoTitle = newTitle;
    }

    /**
     * flags to control stopover display on train
     */
    public void setUseStopoverPath(boolean useStopoverPath) {
        this.useStopoverPath = useStopoverPath;
    }

    @Override
    public void onStationSelected(Location2 sts, int command) {
        // Only command 1 is handled: it opens a BasePage with the station and this screen. Other
        // commands do nothing.
        if (command == 1) {
            BasePage bp = de.talnolor.framework.BasePage.create(talnolorContext,
                    this);

            bp.addAll(sts);

            talnolorContext.getTalnolorApp().navigateInCurrentStack(bp, this, 7);
            return;
        }
    }

    /**
     * queries the route graph ids of the selected stopover
     */
    public boolean fetchConnectionIds(TalnolorFragment par, HttpRequestTask request,
            int index) {
        // first, query for the desired stopover's rg info so we can query the
        // server
        rgFirst = rgSecond = rgThird = -1;

        // The ids are reset first, so a failed query leaves all three at -1 and
        // updateCurrentLayout then returns null.
        StopoverRequest sr = new StopoverRequest(talnolorContext,
                context.getSettings(), journey, index,
                useStopoverPath);

        StopoverResult result = sr.queryStopover(new RgRequestListener(
                this, request));

        // A null StopoverResult means the query failed.
        if (result == null) {
            return false;
        }

        this.rgFirst = result.trainNumber;
        this.rgSecond = result.cycle;
        this.rgThird = result.puicCode;

        return true;
    }

    public void setSuppressErrors(boolean b) {
        this.suppressErrors = b;
    }

    @Override
    public void onPageChanged(int newpage) {

        // Page 0 brings back this screen with parentHandler, page 1 the parent itself, and page 2
        // the fragment kept by requestStopover. Other pages are ignored.
        switch (newpage) {
            case 0:

                talnolorContext.getTalnolorApp().navigateInCurrentStack(this,
                        parentHandler, 7);

                break;

            case 1:

                talnolorContext.getTalnolorApp().navigateInCurrentStack(
                        parentHandler, parentHandler, 9);
                break;

            case 2:

                talnolorContext.getTalnolorApp().navigateInCurrentStack(callback,
                        parentHandler, 7);
                break;
        }
    }

    /**
     * Returns a new tripID relative to the last known rg info,
     */
    public String updateCurrentLayout() {
        // assemble the train at this stop, giving up if no rg info is
        // available
        if (rgFirst == -1 || rgThird == -1 || rgSecond == -1) {
            return null;
        }

        // The id is built once and reused. a and b are random, with a below 333333 and b below
        // 499999.
        if (tripId == null) {
            int a = (int) (Math.random() * (999999 / 3));
            int b = (int) (Math.random() * (999999 / 2));

            // Example: with a = 2, b = 5 and rg ids 100, 7 and 9, the id is 6/102/10/10/9.
            tripId = (a * 3) + "/" + (rgFirst + a) + "/" + (b * 2) + "/"
                    + (Math.abs(a - b) + rgSecond) + "/" + rgThird;
        }

        return tripId;
    }

    /**
     * public interface to support other components
     */
    public Vector<int[]> findRgPoints(TalnolorFragment par, HttpRequestTask request,
        int index, boolean longRoute) {
        // Both variants return int arrays ending with a two-element range entry, or null.
        if (talnolorContext.getController().useRealgraph()) {
            return findRgPointsNew(par, request, index, longRoute);
        }
        return findRgPointsLegacy(par, request, index);
    }

    private Vector<int[]> findRgPointsNew(TalnolorFragment par, HttpRequestTask request,
            int index, boolean longRoute) {
        if (!talnolorContext.getController().useRealgraph()) {
            return null;
        }

        // Selects the section as a side effect.
        setStopoverIndex(index);

        Vector<int[]> routePoints = journey.getSpanList(index, longRoute);
        // A null span list is treated as empty.
        if (routePoints == null) {
            routePoints = new Vector<>();
        }

        // An empty list gets the section's path, its range and {0, 1}. Otherwise a marker {0, size
        // - 1} covering all span points is appended, with size read before the add; three points
        // give {0, 2}.
        if (routePoints.size() == 0) {
            // just add the path that corresponds to this stopover
            routePoints.clear();
            routePoints.add(journey.getPath(index));
            routePoints.add(journey.getRange(index));
            routePoints.add(new int[] { 0, 1 });

        } else {
            // marks the range of the current stopover
            routePoints.addElement(new int[] { 0, routePoints.size() - 1 });
        }

        return routePoints;
    }

    private Vector<int[]> findRgPointsLegacy(TalnolorFragment par, HttpRequestTask request,
            int index) {
        if (!talnolorContext.getController().useRealgraph()) {
            return null;
        }

        // ask the server for complete route
        if (!fetchConnectionIds(par, request, index)) {
            return null;
        }

        // The rg ids from fetchConnectionIds go into the trip id parameter of the request.
        ConfigResolver rgReq = buildRgRequest(par, index);

        try {
            // The URL gets the language applied before the given task fetches it.
            byte[] data = request.fetch(ConfigResolver.applyLanguage(talnolorContext, rgReq.build()));

            // now parse the returned data
            setStopoverIndex(index);

            // The stop count comes from loading the stopovers again. A failed load gives 0, which
            // leaves every point unflagged in parseRgResponse.
            int nitems = requestStopover(par, request, index)
                    ? journey.getStops(index).size()
                    : 0;

            // The section's first and last stop positions become the range that parseRgResponse
            // marks.
            int[] range = findStopIndices(journey.getStops(index), index);

            return parseRgResponse(TalnolorUtils.bytesToString(data), range, nitems);

        } catch (TalnolorException e) {
            // Checks the screen's own request field, not the parameter. No dialog is shown when
            // that dialog was cancelled or errors are suppressed, and the method then returns
            // null.
            if (this.request == null || !this.request.isCancelled()) {
                if (!this.suppressErrors) {
                    talnolorContext.getTalnolorApp().dispatchAction(
                            e.createErrorDialog(talnolorContext, this,
                                    2));
                }
            }
        }

        return null;
    }

    private ConfigResolver buildRgRequest(TalnolorFragment par, int index) {
        // The server, the document and each parameter key and value come from controller config.
        ConfigResolver rgReq = new ConfigResolver(talnolorContext.getController().getConfig("URL_RG_SERVER"),
                talnolorContext.getController().getConfig("URL_RG_DOCUMENT"));

        rgReq.addParam(talnolorContext.getController().getConfig("URL_RG_LOC_KEY"), talnolorContext.getController()
                .getConfig("URL_RG_LOC_VAL"));

        rgReq.addParam(talnolorContext.getController().getConfig("URL_RG_TPL_KEY"), talnolorContext.getController()
                .getConfig("URL_RG_TPL_VAL"));

        // The service parameter is added only when the settings value is not 2 and the config has
        // the key.
        if (context.getSettings().getBaim() != 2
                && talnolorContext.getController().hasKey("URL_KEY_BAIMSERV")) {
            rgReq.addParam(talnolorContext.getController().getConfig("URL_KEY_BAIMSERV"), talnolorContext
                    .getController().getConfig("URL_VAL_BAIMSERV"));
        }

        String nvrg = talnolorContext.getController().getConfig("URL_RG_NV_RG");

        rgReq.addParam(talnolorContext.getController().getConfig("URL_RG_NV"), ""
                + nvrg);
        // The trip id from updateCurrentLayout needs all three rg ids to be set.
        rgReq.addParam(talnolorContext.getController().getConfig("URL_RG_TID"),
                updateCurrentLayout());

        return rgReq;
    }

    private Vector<int[]> parseRgResponse(String result, int[] range,
            int numStops) {
        // Expects JSON with a stops array whose entries carry pathIdx and an rgpoints array of
        // objects with x and y. A missing field or an empty stops array makes the result null.
        Vector<int[]> routePoints = new Vector<>();
        int[] limits = new int[2];
        // numSeen is the number of stops matched so far plus one; nextStopPathIndex is the point
        // index where the next stop lies.
        int numSeen = 1, nextStopPathIndex = 0;

        try {
            JSONObject json = new JSONObject(result);
            JSONArray stopsJson = json.getJSONArray("stops");
            JSONArray rgJson = json.getJSONArray("rgpoints");

            JSONObject firstStop = stopsJson.getJSONObject(0);

            nextStopPathIndex = firstStop.getInt("pathIdx");

            int allPtMax = rgJson.length();

            // extract the range info so we know where to center initially
            stopsJson.length();

            // Without matches, the range covers all points.
            limits[0] = 0;
            limits[1] = rgJson.length() - 1;

            for (int i = 0; i < rgJson.length(); ++i) {
                // Each point becomes {x, y, flag}, with flag 1 where a stop lies.
                int[] nextPt = new int[3];

                JSONObject nextPtJson = rgJson.getJSONObject(i);

                nextPt[0] = nextPtJson.getInt("x");
                nextPt[1] = nextPtJson.getInt("y");

                // Because numSeen starts at 1, at most numStops - 1 points are flagged. Example:
                // pathIdx 0, 3, 6, seven points, numStops 3 and range {0, 1}. Point 0 is flagged
                // and sets limits[0] = 0. Point 3 is flagged and sets limits[1] = 3. Point 6 is
                // not flagged because numSeen is then 3. The result is seven points plus {0, 3}.
                if (nextStopPathIndex == i && numSeen < numStops) {
                    // flag the points where a stop lies
                    nextPt[2] = 1;

                    // mark position of stopover in the range
                    if (numSeen - 1 == range[0]) {
                        limits[0] = i;
                    }

                    if (numSeen - 1 == range[1]) {
                        limits[1] = i;
                    }

                    ++numSeen;
                    try {
                        nextStopPathIndex = stopsJson.getJSONObject(numSeen - 1)
                                .getInt("pathIdx");
                    } catch (JSONException e) {
                        // When the stops array runs out, the next stop is placed on the last
                        // point.
                        nextStopPathIndex = allPtMax - 1;
                    }
                }

                routePoints.add(nextPt);
            }

            // The range goes last, after all points.
            routePoints.add(limits);

        } catch (JSONException e) {
            routePoints = null;
        }

        return routePoints;
    }

    private int[] findStopIndices(Vector stops, int index) {

        // Stays {-1, -1} for a null list or when no stop matches.
        int[] r = new int[] { -1, -1 };

        if (stops != null) {

            // The section start is matched by station value and down time, and the end by the
            // getSurcharge value and up time. Times are taken modulo 2400, so 2515 becomes 115.
            int mainLocation = journey.getAddedTime(index);
            int mainDown = journey.getTimeMinutes(index) % 2400;
            int mainArr = journey.getSurcharge(index);
            int mainUp = journey.getTimeValue(index) % 2400;

            String name = journey.getTimeLabel(index);

            // first, drop the stops that have no time entry
            for (Iterator iter = stops.iterator(); iter.hasNext();) {
                // Stops whose time tag (2) is null are removed from the passed vector itself, so
                // later positions count only timed stops.
                ListItem item = (ListItem) iter.next();
                Vector tags = (Vector) item.getTag();
                TalnolorDateTime sdt = (TalnolorDateTime) tags.elementAt(2);

                if (sdt == null) {
                    iter.remove();
                }
            }

            for (int i = 0; i < stops.size(); i++) {
                ListItem item = (ListItem) stops.get(i);

                Vector tags = (Vector) item.getTag();

                // Here the down time is tag 8, the up time tag 5 and the station value tag 1.
                int tDown = ((Integer) tags.elementAt(8)).intValue();
                int tUp = ((Integer) tags.elementAt(5)).intValue();

                int tLoc = ((Integer) tags.elementAt(1)).intValue();

                // Later matches overwrite earlier ones, so the last matching stop wins.
                if (tLoc == mainLocation && mainDown == tDown) {
                    r[0] = i;
                }

                // The end is taken only once a start has been found, at or before this stop.
                if (tLoc == mainArr && r[0] != -1 && tUp == mainUp) {
                    r[1] = i;
                }
            }
        }
        return r;
    }
}
