/*
 * Runnable that calls notifyChild on the screen's overlay screen when run.
 */
package de.talnolor.android.livemap2;

class RefreshMapTask implements Runnable {
	final LiveMapScreen owner;

	RefreshMapTask(LiveMapScreen screen) {
		this.owner = screen;
	}

	public void run() {
		owner.overlayScreen.notifyChild();
	}
}
