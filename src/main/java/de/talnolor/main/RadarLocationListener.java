/*
 * Serves as the location callback for NearbyStationsScreen, moving its location origin to each
 * reported position and rerunning the nearby search.
 */
package de.talnolor.main;

class RadarLocationListener implements MapInteractionListener {

    final NearbyStationsScreen screen;
    private boolean started;

    RadarLocationListener(NearbyStationsScreen screen) {
        this.screen = screen;
        this.started = false;
    }

    @Override
    public void onDragStart(int y, int x, float grad) {
        screen.location.setOriginX(x);
        screen.location.setOriginY(y);
        screen.searchNearby(screen.location);
    }

    @Override
    public void onDragMove(int y, int x, float grad) {

        // A 0,0 position counts as no fix; live updates are requested once, with this listener as
        // the receiver.
        if ((y == 0) && (x == 0)) {
            if (!started) {
                started = true;
                screen.gpsTracker.requestLocation(20000L, Integer.MAX_VALUE, 60000L, this);
            }
        } else {
            onDragStart(y, x, grad);
        }
    }

    @Override
    public void onDragEnd(int y, int x, float grad) {
        // End events trigger a search only after that request has been made.
        if (started) {
            onDragStart(y, x, grad);
        }
    }

    @Override
    public void onSelect(int index) {
    }

    @Override
    public void onReset() {
    }
}
