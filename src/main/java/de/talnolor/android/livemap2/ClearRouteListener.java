package de.talnolor.android.livemap2;

import android.view.View;

/**
 * Tapped on the direction arrow: turns the map back to north, untilted (MapView2.pause keeps
 * target and zoom), then restarts the overlay timer.
 */
class ClearRouteListener implements View.OnClickListener {
	final LiveMapScreen owner;
	
	ClearRouteListener(LiveMapScreen screen) {
		this.owner = screen;
	}

	@Override
	public void onClick(View v) {
		owner.mapController.pause();
		owner.startOverlayTimer();
	}
}
