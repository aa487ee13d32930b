/*
 * Runs on the UI thread to make a found station the selection. If the map has a selection box, the
 * station must lie inside it. The station then becomes the overlay's selection, gets its image and
 * is zoomed to at the current zoom.
 */
package de.talnolor.android.overlay;

import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

class ShowStationTask implements Runnable {
    final Location2 station;
    final StationOverlay owner;

    ShowStationTask(final StationOverlay owner, final Location2 station) {
        this.owner = owner;
        this.station = station;
    }

    @Override
    public void run() {
        if (station != null) {
            final ItemSnapshot[] e = owner.mapView.getSelections();
            if (e != null) {
                // The box comes from the first two snapshots: their width values bound the
                // station's Y and their height values bound its X, each put in order with min and
                // max. At least two entries are therefore required.
                int top = Math.min(e[0].width, e[1].width);
                int bottom = Math.max(e[0].width, e[1].width);
                final int left = Math.min(e[0].height, e[1].height);
                final int right = Math.max(e[0].height, e[1].height);

                if (station.getOriginY() < top || station.getOriginY() > bottom
                        || station.getOriginX() < left || station.getOriginX() > right) {
                    // ignore stations outside the selection bounds
                    return;
                }

            }

            owner.setSelectedStation(station);
            owner.mapView.showItemImage(station, TalnolorUtils.stationImage(owner.appContext, station).getBitmap(), false);
            owner.mapView.hideItem(station);
            owner.mapView.zoomTo(station.getOriginY(), station.getOriginX(), owner.mapView.getZoom(), true);
        }
    }
}
