/*
 * Passes the loader's screen's current pursuedRoute, read at run time, to setItemListener.
 */
package de.talnolor.android.livemap2;

class ShowRouteTask implements Runnable {
	final LoadRouteTask owner;

	ShowRouteTask(LoadRouteTask thread) {
		this.owner = thread;
	}

	public void run() {
		owner.owner.mapController.setItemListener(owner.owner.pursuedRoute);
	}
}
