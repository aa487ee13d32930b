/*
 * Runs on the UI thread after a selection change. It removes the old station's map item when that
 * station is no longer in the screen's stop list, then always calls cancelPending on the map view.
 */
package de.talnolor.android.overlay;

import de.talnolor.main.Location2;

class UpdateSelectionTask implements Runnable {

    final boolean stillListed;
    final Location2 station;
    final StationOverlay owner;

    UpdateSelectionTask(final StationOverlay owner, final boolean stillListed, final Location2 station) {
        this.owner = owner;
        this.stillListed = stillListed;
        this.station = station;
    }

    @Override
    public void run() {
        if (!stillListed) {
            owner.mapView.removeItem(station);
        }
        owner.mapView.cancelPending();
    }
}
