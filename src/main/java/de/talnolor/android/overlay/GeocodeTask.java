/*
 * Runs off the UI thread. It reverse geocodes the tapped coordinates to a name, wraps them as a
 * type 2 Location2 and passes it to StationOverlay.showStation.
 */
package de.talnolor.android.overlay;

import de.talnolor.framework.AppHelper;
import de.talnolor.main.Location2;

class GeocodeTask implements Runnable {

    final int lat;
    final int lon;
    final StationOverlay owner;

    GeocodeTask(final StationOverlay owner, final int lat, final int lon) {
        this.owner = owner;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        final String name = AppHelper.reverseGeocodeLocation(owner.appContext, lat, lon);
        // The constructor takes longitude before latitude.
        final Location2 match = new Location2(name, lon, lat);
        match.setType(2);
        owner.showStation(match);
    }

}
