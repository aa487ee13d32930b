/*
 * Runs a background search for a station at a tapped point. ConnectionSearch is queried with the
 * owner's context and the given mode, and only the first result, if there is one, goes to
 * StationOverlay.showStation.
 */
package de.talnolor.android.overlay;

import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConnectionSearch;
import de.talnolor.main.Location2;

import java.util.Vector;

class LoadStationTask implements Runnable {

    final Location2 station;
    final int mode;
    final StationOverlay owner;

    LoadStationTask(final StationOverlay owner, final Location2 info, final int mode) {
        this.owner = owner;
        this.station = info;
        this.mode = mode;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        final Vector<Location2> results;
        try {
            results = ConnectionSearch.search(owner.appContext, new HttpRequestTask(owner.appContext),
                station, 2, "", mode);
        } catch (final Exception e) {
            // Any search failure ends the task quietly, and so does a null or empty result, so the
            // tap selects nothing.
            return;
        }

        if (results != null && !results.isEmpty()) {
            owner.showStation(results.firstElement());
        }
    }
}
