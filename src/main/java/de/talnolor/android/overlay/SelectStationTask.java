/*
 * Runs on the UI thread to draw a station with its station image on the map and then refresh that
 * item. A null station is ignored.
 */
package de.talnolor.android.overlay;

import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

class SelectStationTask implements Runnable {
    final StationOverlay owner;
    final Location2 station;

    SelectStationTask(final StationOverlay owner, final Location2 station) {
        this.owner = owner;
        this.station = station;
    }

    @Override
    public void run() {
        if (station != null) {
            owner.mapView.showItemImage(station, TalnolorUtils.stationImage(owner.appContext, station).getBitmap(), false);
            owner.mapView.updateItem(station);
        }
    }
}
