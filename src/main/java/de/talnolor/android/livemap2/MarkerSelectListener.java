/*
 * Forwards a station selection to the screen's onItemRemoved with the chosen location and ignores
 * the mode argument.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.Location2;
import de.talnolor.main.StationSelectListener;

class MarkerSelectListener implements StationSelectListener {
	final LiveMapScreen owner;
	
	MarkerSelectListener(LiveMapScreen screen) {
		this.owner = screen;
	}

	@Override
	public void onStationSelected(Location2 location, int mode) {
       	owner.onItemRemoved(location);
	}
}
