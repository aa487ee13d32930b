/*
 * Fragment screen that shows a tile map filling a RelativeLayout, with a row of zoom-out and
 * zoom-in buttons at the bottom. The constructor creates the MapView through MapViewCreator on the
 * UI thread, then sets its tile source, minimum zoom and touch listener, and builds the layout.
 * Lifting a finger shows the buttons and restarts a 5-second DelayedTask, and onValueChanged hides
 * the buttons. The back command clears mapView and navigates to the parent, and other commands go
 * to MainMenuHandler. Overlays are added from a URL or from JSON path data.
 */
package de.talnolor.tiles.views;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.Command;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.Styles;
import de.talnolor.framework.Texts;
import de.talnolor.main.MainMenuHandler;
import de.talnolor.main.ValueListener;
import de.talnolor.tiles.layers.provider.TileProvider;
import de.talnolor.tiles.views.overlays.PathOverlay;
import de.talnolor.tiles.views.overlays.UrlOverlay;

import org.json.JSONException;

import java.util.Timer;

public class TileMapPanel extends TalnolorFragment implements View.OnTouchListener, ActionListener, ValueListener {

	/**
	 * Package-private so that MapViewCreator can assign it and the zoom click listeners can read
	 * it.
	 */
	MapView mapView;
	/**
	 * Only one timer is kept; scheduleHide cancels the previous one before starting a new one.
	 */
	private Timer hideTimer;
	/**
	 * onCommand matches this command by reference, so this instance must be the one registered as
	 * a menu item.
	 */
	private Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.TYPE_NORMAL, 1);
	private TalnolorFragment parent;
	private MainMenuHandler handler;
	private RelativeLayout container = null;

	/**
	 * Package-private so the zoom click listeners can check its children.
	 */
	LinearLayout zoomControls;

	public TileMapPanel(AppContext activity, TalnolorFragment parentFragment, TileProvider tileProvider) {
		super(activity);
		this.parent = parentFragment;
		handler = new MainMenuHandler(talnolorContext);
		addMenuItem(backCommand);
		handler.init(this);
		setMenuListener(this);

		// the map view is created on the UI thread
		activity.getTalnolorApp().runOnUiThreadAndWait(new MapViewCreator(this, activity));

		// mapView must already be assigned by MapViewCreator here; every following step uses it.
		mapView.setTileSource(tileProvider);

		// Needs the map view, so it runs only after the view is created.
		initZoomLevel();
		this.mapView.setBackgroundColor(Styles.BACKGROUND_COLOR);
		// The panel watches every touch on the map; onTouch returns false, so the map still
		// handles the event.
		this.mapView.setOnTouchListener(this);

		// zoom buttons
		zoomControls = new LinearLayout(talnolorContext.getContext());
		zoomControls.setOrientation(LinearLayout.HORIZONTAL);
		// The bar is inflated only so its two buttons can be taken out and moved into
		// zoomControls.
		LinearLayout zoominBar = (LinearLayout) LayoutInflater.from(talnolorContext.getContext()).inflate(R.layout.haf_map_bar, null);
		ImageView zoomoutButton = (ImageView) zoominBar.findViewById(R.id.map_zoom_out);
		zoomoutButton.setImageBitmap(BitmapFactory.decodeResource(talnolorContext.getContext().getResources(), R.drawable.haf_map_zoomout));
		zoomoutButton.setOnClickListener(new ZoomOutClickListener(this));
		// An Android view can have only one parent, and addView throws IllegalStateException
		// otherwise, so the button is first detached from the inflated bar.
		if (zoomoutButton.getParent() != null) {
			((ViewGroup) zoomoutButton.getParent()).removeView(zoomoutButton);
		}
		zoomoutButton.setBackgroundResource(R.drawable.haf_button_small_left);
		zoomControls.addView(zoomoutButton, new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		ImageView zoominButton = (ImageView) zoominBar.findViewById(R.id.map_zoom_in);
		zoominButton.setImageBitmap(BitmapFactory.decodeResource(talnolorContext.getContext().getResources(), R.drawable.haf_map_zoomin));
		zoominButton.setOnClickListener(new ZoomInClickListener(this));
		if (zoominButton.getParent() != null) {
			((ViewGroup) zoominButton.getParent()).removeView(zoominButton);
		}
		zoominButton.setBackgroundResource(R.drawable.haf_button_small_right);
		zoomControls.addView(zoominButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		container = new RelativeLayout(talnolorContext.getContext());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.BELOW, 97000);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(mapView, lp);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(zoomControls, lp);
		// The buttons start hidden and appear only after a touch is lifted.
		zoomControls.setVisibility(View.GONE);
	}

	/**
	 * Sets the map's minimum zoom from the larger screen dimension, so that the world map is never
	 * smaller than the screen.
	 */
	private void initZoomLevel() {
		DisplayMetrics metrics = new DisplayMetrics();
		talnolorContext.getTalnolorApp().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int maxDimension = metrics.heightPixels;
		if (metrics.widthPixels > maxDimension) {
			maxDimension = metrics.widthPixels;
		}
		// smallest zoom level at which 256 << zoomlevel covers the screen
		int zoomlevel = 0;
		int size = 256;
		// A 1080x1920 screen gives a max of 1920, and 256 doubles to 512, 1024 and 2048, so the
		// minimum zoom is 3.
		while (size < maxDimension) {
			size *= 2;
			zoomlevel++;
		}

		mapView.setMinZoomLevel(zoomlevel);
	}

	final void scheduleHide() {
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		DelayedTask hideTask = new DelayedTask(talnolorContext, this);
		hideTimer = new Timer();
		// The delay is 5000 ms, so the hide runs five seconds after the last call.
		hideTimer.schedule(hideTask, 5000);
	}

	@Override
	public void onValueChanged(int pos) {
		// The value passed in is ignored; any call hides the zoom buttons.
		zoomControls.setVisibility(View.GONE);
	}

	@Override
	public View getContentView() {
		return container;
	}

	@Override
	public void onCommand(Command action, TalnolorFragment sender) {
		if (action == backCommand) {
			// The reference is cleared before navigating back to the parent fragment.
			mapView = null;
			talnolorContext.getTalnolorApp().navigateInCurrentStack(parent, this, 9);
		} else {
			handler.onAction(action);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (this.zoomControls.getChildCount() > 0) {
				zoomControls.setVisibility(View.VISIBLE);
				this.scheduleHide();
			}
		}
		// Returning false leaves the event to the MapView for panning and gestures.
		return false;
	}

	public void addOverlay(String overlayURL) {
		// Each call appends a new overlay, so the same URL added twice gives two overlays.
		mapView.getOverlays().add(new UrlOverlay(overlayURL));
	}

	/**
	 * Draws the footpath given as JSON over the map; "nojson" or unreadable data draws nothing.
	 */
	public void setMapData(String json) {
		try {
			mapView.getOverlays().add(new PathOverlay(json));
		} catch (JSONException e) {
			// no footpath to show
		}
	}
}
