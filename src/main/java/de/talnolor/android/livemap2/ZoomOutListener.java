/*
 * Click listener that only calls refresh on the screen's map controller; no zoom step happens
 * here.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class ZoomOutListener implements View.OnClickListener {
	final LiveMapScreen owner;
	
	ZoomOutListener(LiveMapScreen screen) {
		this.owner = screen;
	}

	@Override
	public void onClick(View v) {
		owner.mapController.refresh();
	}
}
