/*
 * On click, pauses the map controller and restarts the overlay timer, the same two calls
 * ClearRouteListener makes.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class ResetRouteListener implements View.OnClickListener {
	final LiveMapScreen owner;
	
	ResetRouteListener(LiveMapScreen screen) {
		this.owner = screen;
	}

	@Override
	public void onClick(View v) {
		owner.mapController.pause();
		owner.startOverlayTimer();
	}
}
