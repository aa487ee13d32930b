/*
 * Runs the debounced remote search once, then cancels the adapter's timer so it stops.
 */
package de.talnolor.android;

import java.util.TimerTask;

class DelayedSearchTask extends TimerTask {
	final LocationResultAdapter owner;

	DelayedSearchTask(LocationResultAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.startRemoteSearch(false);
		owner.timer.cancel();
	}
}
