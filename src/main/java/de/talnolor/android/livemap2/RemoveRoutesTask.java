/*
 * Removes each route in the given vector from the map's overlay items; the vector is read when the
 * task runs, not when it is created.
 */
package de.talnolor.android.livemap2;

import java.util.Enumeration;
import java.util.Vector;

class RemoveRoutesTask implements Runnable {
	final LiveMapScreen owner;
	final Vector<LiveMapRoute> routes;
	
	RemoveRoutesTask(LiveMapScreen screen, Vector<LiveMapRoute> routes) {
		this.owner = screen;
		this.routes = routes;
	}

	public void run() {
		for(Enumeration<LiveMapRoute> it = routes.elements(); it.hasMoreElements();) {
			LiveMapRoute stock = it.nextElement();
			owner.mapController.removeOverlayItem(stock);
		}
	}
}
