package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.hci.LocationLookup;

import java.util.Vector;

/**
 * For performing location searches synchronously.
 * Initiates the right search task, based on the Settings.
 *
 */
public class ConnectionSearch {
	/**
	 * Search for the given location with default parameters.
	 */
	public static Vector search(AppContext app, HttpRequestTask task,
			Location2 location) throws MessageException {
		// Defaults: type 0, empty extInfo and no required stops.
		return search(app, task, location, 0, "", 0);
	}

	/**
	 * Search for the given location. Can either perform an offline search
	 * using the OfflinePlans class or live search depending on the
	 * user-settings. Uses ItemSelectionTask or de.talnolor.hci.LocationLookup
	 * when a network connection is available.
	 *
	 * @param location The location to be searched for.
	 * @param type The type of the search.
	 * @param extInfo additional args - format depending on search
	 */
	public static Vector search(AppContext app, HttpRequestTask task,
			Location2 location, int type, String extInfo, int neededStops) throws MessageException {
		return search(app, task, location, type, extInfo, neededStops, false);
	}

	public static Vector search(AppContext app, HttpRequestTask task,
			Location2 location, int type, String extInfo, int neededStops, boolean fvOverridePolygonQueryType) throws MessageException {
		return search(app, task, location, type, extInfo, neededStops, fvOverridePolygonQueryType, false, 0, 0, 0, 0);
	}

	/**
	 * This overload enables the mt location request, and the polygon override stays false.
	 */
	public static Vector search(AppContext app, HttpRequestTask task,
			Location2 location, int type, String extInfo, int neededStops, int mtArrLocOffset, int mtDepLocOffset, int mtArrLocLimit, int mtDepLocLimit) throws MessageException {
		return search(app, task, location, type, extInfo, neededStops, false, true, mtArrLocOffset, mtDepLocOffset, mtArrLocLimit, mtDepLocLimit);
	}

	/**
	 * Search for the given location. Can either perform an offline search
	 * using the OfflinePlans class or live search depending on the
	 * user-settings. Uses ItemSelectionTask or de.talnolor.hci.LocationLookup
	 * when a network connection is available.
	 *
	 * @param location The location to be searched for.
	 * @param type The type of the search.
	 * @param extInfo additional args - format depending on search
	 * @return null if the task has been cancelled
	 */
	public static Vector search(AppContext app, HttpRequestTask task,
			Location2 location, int type, String extInfo, int neededStops, boolean fvOverridePolygonQueryType, boolean fvMtSearchLocRequest, int mtArrLocOffset, int mtDepLocOffset, int mtArrLocLimit, int mtDepLocLimit) throws MessageException {
		// Checked once up front, so a task cancelled during the search is not detected here.
		if (task.isCancelled()) {
			return null;
		}

		if (app.getController().isHciEnabled() &&
			AppHelper.isNetworkConnected(app) && !SettingsScreen.isOfflineMode(app)) {
			return LocationLookup.findLocations(app, task, location, type,
					extInfo, neededStops, fvOverridePolygonQueryType, fvMtSearchLocRequest, mtArrLocOffset, mtDepLocOffset, mtArrLocLimit, mtDepLocLimit);
		} else if (app.getController().hasTalnolorServer() &&
				   AppHelper.isNetworkConnected(app) && !SettingsScreen.isOfflineMode(app)) {
			return ItemSelectionTask.findLocations(app, task, location, type, extInfo,
					neededStops, fvOverridePolygonQueryType, fvMtSearchLocRequest, mtArrLocOffset, mtDepLocOffset, mtArrLocLimit, mtDepLocLimit);
		} else if (SettingsScreen.isOfflineMode(app) &&
				   app.getController().useOfflineData()) {
			// Offline search uses only the location and ignores type, extInfo and all limits.
			return OfflinePlans.findNearbyStops(location);
		}

		return new Vector();
	}
}
