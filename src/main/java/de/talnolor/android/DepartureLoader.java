package de.talnolor.android;

import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.JourneyResponseHandler;
import de.talnolor.main.JourneySections;
import de.talnolor.main.RouteSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Loads departures for a given station.
 */
/* package private */ class DepartureLoader {
    final ARActivity activity;
    private boolean cancelled;

    DepartureLoader(ARActivity pParent) {
        activity = pParent;
        cancelled = false;
    }

    /**
     * Creates connection request for loading departures.
     *
     * @param pItem station to search departures for
     * @return request to perform.
     */
    private ConnectionRequest buildRequest(StationItem pItem) {
        // The request starts from now, with an empty second argument.
        return new ConnectionRequest(pItem.getJourney(), "", new TalnolorDateTime());
    }

    /**
     * Loads the departures of the station, stopping early when cancelled.
     *
     * @param pResults array to write to departures to.
     * @param pItem the stationitem to load.
     * @return true, if departure request was finished.
     */
    protected boolean loadDepartures(ArrayList<JourneySections> pResults, StationItem pItem) {
        boolean found = false;

        // Time shifted by the walking minutes from the current position.
        int maxMinutes = ARActivity.walkingMinutes(pItem.getJourney().getIndex());
        Calendar maxTime = Calendar.getInstance();
        // The departure window ends after the walking time, e.g. 5 minutes adds 300000 ms; maxTime
        // is computed but never used below.
        maxTime.setTimeInMillis(maxTime.getTimeInMillis() + maxMinutes * 60000);

        // ----- Set up connection request
        ConnectionRequest request = buildRequest(pItem);
        request.setDeparture(true);

        // ----- Initialize request, connection and fetcher
        JourneyResponseHandler connection = new JourneyResponseHandler(activity, request);
        HttpRequestTask fetcher = new HttpRequestTask(activity);

        // ----- Start request and read all connections
        RouteSet connections = connection.startRequest(new RequestCallback(this, fetcher));
        String station = pItem.getJourney().getName();
        HashSet<String> lines = new HashSet<String>();
        int size = connections != null ? connections.getRouteCount() : 0;
        for (int actIndex = 0; actIndex < size; actIndex++) {
            JourneySections actRoute = connections.getRouteAt(actIndex);
            // Keeps only routes whose first section starts at this station.
            if (station.equals(actRoute.getTimeLabel(0))) {
                lines.add(actRoute.getCompactName(0));
                pResults.add(actRoute);
                if (isCancelled()) return false;
                // At most 10 departures are kept.
                if (pResults.size() >= 10) break;
            }
        }
        pItem.setLines(lines);
        pItem.setDepartures(pResults);
        // True when the request returned connections, unless cancelled earlier.
        if (connections != null) found = true;
        return found;
    }

    boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
