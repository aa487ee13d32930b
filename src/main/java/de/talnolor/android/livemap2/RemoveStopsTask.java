/*
 * Removes the map item held by each cached image in the given vector, which is enumerated when the
 * task runs.
 */
package de.talnolor.android.livemap2;

import java.util.Enumeration;
import java.util.Vector;

class RemoveStopsTask implements Runnable {
	final LiveMapScreen owner;
	final Vector<CachedImage> stops;
	
	RemoveStopsTask(LiveMapScreen screen, Vector<CachedImage> stops) {
		this.owner = screen;
		this.stops = stops;
	}

	public void run() {
		for(Enumeration<CachedImage> it = stops.elements(); it.hasMoreElements();) {
			CachedImage stock = it.nextElement();
			owner.mapController.removeItem(stock.item);
		}
	}
}
