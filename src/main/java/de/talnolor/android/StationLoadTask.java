package de.talnolor.android;

import android.location.Location;
import android.os.AsyncTask;

import java.util.Vector;

import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConnectionSearch;
import de.talnolor.main.Location2;

/**
 * Async task for looking up the stations near a position fix; the found stations are then
 * arranged by a PositionLoadTask.
 */
/* package private */ class StationLoadTask extends AsyncTask<Location, Void, Vector> {

    final ARActivity activity;

    public StationLoadTask(ARActivity pParent) { activity = pParent; }

    /**
     * Searches the stations near the fix, like the nearby stations screen does.
     *
     * @param params the position fix.
     * @return the stations found, or null on failure.
     */
    protected Vector doInBackground(Location... params) {
        // Only the first fix is used.
        Location fix = params[0];
        // Coordinates are kept as microdegrees.
        Location2 position = new Location2("", (int) (fix.getLongitude() * 1000000d), (int) (fix.getLatitude() * 1000000d));
        try {
            // Any failure, network or parsing, comes back as null instead of an exception.
            return ConnectionSearch.search(activity, new HttpRequestTask(activity), position, 2, "", 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds one item per station and has them arranged.
     *
     * @param result the stations found.
     */
    protected void onPostExecute(Vector result) {
        // A cancelled task adds nothing, even when the search succeeded.
        if (result == null || isCancelled()) {
            return;
        }
        for (int i = 0; i < result.size(); i++) {
            // No product class is known for a found station, so it gets the first (unknown) style.
            activity.stations.add(new StationItem((Location2) result.elementAt(i), activity.lineStyles.get(0)));
        }
        // Arranging starts once, after every station of this result was added.
        activity.startStationTask();
    }
}
