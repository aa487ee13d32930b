/*
 * Reacts to any zoom value change by hiding the screen's info; the new level is ignored.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.ValueListener;

class ZoomChangeListener implements ValueListener {
	final LiveMapScreen owner;
	
	ZoomChangeListener(LiveMapScreen screen) {
		this.owner = screen;
	}

    @Override
	public void onValueChanged(int zoomLevel) {
         owner.hideInfo();
	}
}
