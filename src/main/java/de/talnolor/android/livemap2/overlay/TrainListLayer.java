package de.talnolor.android.livemap2.overlay;

import android.graphics.Bitmap;

import de.talnolor.android.detail.LocationLayerConfig;
import de.talnolor.android.detail.LocationLayerLoader;
import de.talnolor.android.detail.StopListener;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.overlay.OverlayBase;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.main.Location2;
import de.talnolor.main.TalnolorUtils;

import java.util.Vector;

/**
 * The locations of the enabled location layers (stops, points of interest) in the visible area,
 * shown as markers. They are loaded again whenever the camera comes to rest.
 */
public class TrainListLayer extends OverlayBase implements StopListener {

	/**
	 * These are the locations that have markers, with no duplicates. A Vector is used because
	 * onLoaded posts its markers to the UI thread.
	 */
	private final Vector<Location2> items = new Vector<Location2>();

	public TrainListLayer(LiveMapScreen screen, AppContext appContext, MapView2 mapView) {
		super(screen, appContext, mapView);
	}

	@Override
	public void onShow() {
		super.onShow();
		load();
	}

	@Override
	public void onHide() {
		// Loading is stopped before the clear, so this load does not fill the cleared list again.
		LocationLayerLoader.getInstance(appContext).stop();
		clear(true);
		super.onHide();
	}

	@Override
	public void moveTo(float zoom, float bearing, float tilt) {
		if (isShown())
			load();
	}

	private void load() {
		// If the map gives no corners, nothing is loaded.
		ItemSnapshot[] corners = mapView.getSelections();
		if (corners != null)
			LocationLayerLoader.getInstance(appContext).start2(this, corners, 0);
	}

	@Override
	public void onLoaded(Vector<Location2> locations, boolean allLoaded) {
		if (locations == null)
			return;
		for (Location2 location : locations) {
			// contains depends on Location2's equals. A known location gets no second marker, and
			// locations are only added, never removed, while shown.
			if (!items.contains(location)) {
				items.add(location);
				appContext.getTalnolorApp().runOnUiThread(new MarkerTask(location));
			}
		}
	}

	public Iterable<Location2> getItems() {
		// This returns a copy, so callers can iterate while onLoaded adds.
		return new Vector<Location2>(items);
	}

	/**
	 * Removes the markers; with forget the locations are dropped too, else refresh shows them
	 * again.
	 */
	public void clear(boolean forget) {
		for (Location2 location : getItems())
			mapView.removeItem(location);
		if (forget)
			items.clear();
	}

	/**
	 * Shows the markers of the known locations again, after the map was cleared.
	 */
	public void refresh() {
		for (Location2 location : getItems())
			new MarkerTask(location).run();
	}

	private class MarkerTask implements Runnable {
		private final Location2 location;

		MarkerTask(Location2 location) {
			this.location = location;
		}

		@Override
		public void run() {
			// The station image is used when the layer config has no image or that image has no
			// bitmap.
			CachedImage image = LocationLayerConfig.getInstance(appContext).findItemFor(location);
			Bitmap bitmap = image != null ? image.getBitmap() : null;
			if (bitmap == null)
				bitmap = TalnolorUtils.stationImage(appContext, location).getBitmap();
			mapView.showItemImage(location, bitmap, false);
		}
	}
}
