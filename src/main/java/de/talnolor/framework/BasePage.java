/*
 * Map page built on LiveMapScreen that adds stops, loads a station plan for a single chosen stop,
 * and fits the map to a default area read from the configuration. When AppHelper.busy is set,
 * create reuses the app's map fragment, and showJourney shows the overview instead of the full
 * journey. Work that must touch views is deferred: UiUpdate runs on the UI thread, and
 * PreDrawHandler runs just before the content view draws.
 */
package de.talnolor.framework;

import android.graphics.Bitmap;

import de.talnolor.android.livemap2.ItemProvider;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapViewProvider;
import de.talnolor.main.ConnectionDetailScreen;
import de.talnolor.main.ItemSelectionTask;
import de.talnolor.main.JourneySections;
import de.talnolor.main.Location2;
import de.talnolor.main.RouteSet;
import de.talnolor.main.StationSelectListener;

import java.util.Vector;

public class BasePage extends LiveMapScreen {

	/**
	 * Stop remembered by addAll only when exactly one stop is given; tryRequest builds the plan
	 * for it, and it stays null until then.
	 */
	private Location2 request = null;
	private TalnolorFragment listener = null;
	/** the station plan loaded by tryRequest, the screen to show */
	private LageplanScreen plan = null;

	public static BasePage create(AppContext ap, TalnolorFragment g) {
		// A new page is built unless AppHelper.busy is set and the app already holds a map
		// fragment. For example, busy with an existing fragment returns that fragment; not busy
		// always builds a new page.
		return (!AppHelper.busy || ap.getTalnolorApp().getMapFragment()==null) ? new BasePage(ap, g) : ap.getTalnolorApp().getMapFragment();
	}

	protected BasePage(AppContext ap, TalnolorFragment obs) {
		super(ap, obs);
		this.listener = obs;
	}

	@Override
	public void clearRoutes() {
		// Removes and reloads the routes but keeps the stops.
		reloadAll(true, true, false);
	}
	
	/**
	 * The base clearRoutes always runs first; each flag then adds one step, in this fixed order.
	 */
	public void reloadAll(boolean removeRoutes, boolean reloadRoutes, boolean clearStops) {
		super.clearRoutes();
		if (removeRoutes) {
			super.removeRoutes();
		}
		if (reloadRoutes) {
			super.updateMarkers();
		}
		if (clearStops) {
			super.resetStops();
		}
	}

	@Override
	public void addStop(Location2 stop) {
		addStopWithIcon(stop, (Bitmap) null);
	}

	public void applyImage(Location2 loc, CachedImage img, boolean highlight) {
		// A null image adds the stop without an icon. Only this path can pass highlight as true.
		addStopAndCenter(loc, (img!=null) ? img.getBitmap() : null, highlight);
	}

	@Override
	public void addStopWithIcon(Location2 stop, Bitmap bmp) {
		addStopAndCenter(stop, bmp, false);
	}
	public void addAll(Location2 ... stops) {
		// Null or empty input does nothing and leaves the remembered stop unchanged.
		if (stops==null || stops.length==0) return;
		// One stop is remembered for plan loading and selected. Two or more are zoomed to fit, and
		// the remembered stop is not changed.
		if (stops.length==1) {
			request = stops[0];
			super.selectStop(stops[0]);
		}
		else {
			ItemSnapshot[] i = new ItemSnapshot[stops.length];
			for (int s=0; s < stops.length; s++) {
				i[s] = new ItemSnapshot(stops[s]);
			}
			zoomToPoints(i);
		}
	}

	public LageplanScreen getPlan() {
		return plan;
	}

	public static boolean isPlanAvailable(AppContext ap, Location2 stop) {
		return LageplanScreen.isAvailable(ap, stop);
	}

	public boolean loadPlan() {
		// Loads level 0 of the plan.
		return tryRequest(0);
	}

	/**
	 * Tries to load the level map for the current stop; any failure
	 * results in false.
	 */
	public boolean tryRequest(int which) {
		try {
			// The local name hides the field; the plan is built for the stop remembered by addAll.
			// The plan field changes only when the level loads, so a failure keeps any earlier
			// plan. Any exception is swallowed and yields false.
			LageplanScreen request = new LageplanScreen(talnolorContext, this.request, listener);
			boolean loaded = request.loadLevel(which);
			if (loaded) {
				plan = request;
				return true;
			}
		} catch (Exception e) {

		}

		return false;
	}

	public void applyResult(ItemSelectionTask selectionTask, Location2 chosen, StationSelectListener callback, int id, boolean pursuit) {
		// The chosen stop is added before the listener is set and before the task's results. A
		// null result vector adds nothing more, and each element is cast to Location2.
		super.addStop(chosen);
		super.setSelectionListener(callback, id);
		Vector results = selectionTask.getResults();
		if (results!=null) {
		  for (int k=0; k < results.size(); k++) {
		    super.addStop((Location2) results.elementAt(k));
		  }
		}
	}

	@Override
	public void showJourney(RouteSet routes, JourneySections sections,
			int count, ConnectionDetailScreen calling, boolean fromDetailScreen) {
		if (AppHelper.busy) {
			super.showJourneyOverview(routes, sections, count, calling, fromDetailScreen);
		}
		else {
			super.showJourney(routes, sections, count, calling, fromDetailScreen);
		}
	}

	@Override
	public void showJourneyDetails(RouteSet routes, JourneySections sections,
			HttpRequestTask config, int count, boolean fromDetailScreen,
			boolean fromSelect, boolean fromExport) {
		super.showJourneyDetails(routes, sections, config, count, fromDetailScreen, fromSelect, fromExport);
	}

	/**
	 * Sets the selection listener and fits the map to the default area
	 * given in the configuration.
	 */
	public void applyLocation(StationSelectListener callback, int rid) {
		String sLat1 = talnolorContext.getController().getConfig(
				"LOCATION_LAT1");
		String sLat2 = talnolorContext.getController().getConfig(
				"LOCATION_LAT2");
		String sLon1 = talnolorContext.getController().getConfig(
				"LOCATION_LON1");
		String sLon2 = talnolorContext.getController().getConfig(
				"LOCATION_LON2");

		// All four configuration values must parse as integers. Otherwise parseInt throws and
		// neither the listener nor the bounds are set. The corners are (lat1, lon1) and (lat2,
		// lon2).
		int lat1 = Integer.parseInt(sLat1);
		int lat2 = Integer.parseInt(sLat2);
		int lon1 = Integer.parseInt(sLon1);
		int lon2 = Integer.parseInt(sLon2);

		super.setSelectionListener(callback, rid);
		super.setRouteBounds(new ItemSnapshot(lat1, lon1, 0, null, null), new ItemSnapshot(lat2, lon2, 0, null, null));
	}

	public void updateOnUi(final ItemProvider update) {
		// Only a non-null update whose item is non-null and which is a TalnolorFragment is posted,
		// since UiUpdate casts it to that type.
		if (update == null || update.getItem()==null || !(update instanceof TalnolorFragment)) {
			return;
		}

		talnolorContext.getTalnolorApp().runOnUiThread(new UiUpdate(this, update));
	}

	/**
	 * Returns true if the overlay screen exists and is shown.
	 */
	public boolean loadMapBitmaps() {
		// Reads state only; nothing is loaded.
		return (getOverlayScreen()!=null && getOverlayScreen().isContentShown());
	}

	@Override
	public void releaseMap() {
		// The base map is released only while the overlay content is shown; otherwise the call
		// does nothing.
		if (loadMapBitmaps()) {
			super.releaseMap();
		}
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
	}

	public static void createControlBar() {

	}

	@Override
	public void onShowContent() {
		super.onShowContent();
		// Without a map session no listener is registered.
		if (mapSession!=null) {
			// hand over the map session once the view is about to be drawn
			getContentView().getViewTreeObserver().addOnPreDrawListener(new PreDrawHandler(this));
		}
	}
	public static String lookupName(AppContext ap) {
		String type = null;
		try {
			// Null is returned when building the view or reading its title throws.
			type = MapViewProvider.getInstance().createView(ap).getTitle(ap);
		} catch (Exception e) {
		}
		return type;
	}
}
