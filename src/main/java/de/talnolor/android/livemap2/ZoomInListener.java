package de.talnolor.android.livemap2;

import android.view.View;

/**
 * Zooms the map in by one step.
 */
class ZoomInListener implements View.OnClickListener {
	final LiveMapScreen owner;
	
	/**
	 * The click goes on to the screen's map controller. The clicked view is not used.
	 */
	ZoomInListener(LiveMapScreen screen) {
		this.owner = screen;
	}

	@Override
	public void onClick(View v) {
		owner.mapController.reset();
	}
}
