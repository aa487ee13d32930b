/*
 * Receives the location picked in the finder opened by SearchLayer, hands it to the live map
 * screen, then navigates to that screen in the current stack.
 */
package de.talnolor.android.overlay;

import de.talnolor.main.Location2;
import de.talnolor.main.StationSelectListener;

class SearchCallback implements StationSelectListener {

    final SearchLayer owner;

    SearchCallback(final SearchLayer owner) {
        this.owner = owner;
    }

    @Override
    public void onStationSelected(final Location2 l, final int listenerId) {
        /*
         * just display the results immediately in our screen
         */
        owner.screen.showStopInRoute(l, 12);
        owner.appContext.getTalnolorApp().navigateInCurrentStack(owner.screen, null, 9);
    }
}
