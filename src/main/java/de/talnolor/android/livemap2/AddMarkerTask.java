/*
 * Runnable that, when run, shows one location with its bitmap on the screen's map controller,
 * passing false as the third argument.
 */
package de.talnolor.android.livemap2;

import android.graphics.Bitmap;

import de.talnolor.main.Location2;

class AddMarkerTask implements Runnable {
	final LiveMapScreen owner;
	final Location2 marker;
	final Bitmap bitmap;
	
	AddMarkerTask(LiveMapScreen Screen, Location2 marker, Bitmap bitmap) {
		this.owner = Screen;
		this.marker = marker;
		this.bitmap = bitmap;
	}

	public void run() {
		owner.mapController.showItemImage(marker, bitmap, false);
	}
}
