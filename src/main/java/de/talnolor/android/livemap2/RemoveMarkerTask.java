/*
 * Runnable that removes one location marker, fixed at construction, from the screen's map
 * controller.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.Location2;

class RemoveMarkerTask implements Runnable {
	final LiveMapScreen owner;
	final Location2 marker;
	
	RemoveMarkerTask(LiveMapScreen screen, Location2 marker) {
		this.owner = screen;
		this.marker = marker;
	}

	public void run() {
		owner.mapController.removeItem(marker);
	}
}
