/*
 * Timer task that posts a DeferredRefresh built from itself to the activity's handler.
 */
package de.talnolor.android;

import java.util.TimerTask;

class ARRefresher extends TimerTask {
	final ARActivity activity;

	ARRefresher(ARActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.post(new DeferredRefresh(this));
	}
}
