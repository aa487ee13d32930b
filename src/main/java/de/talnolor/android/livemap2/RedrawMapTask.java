/*
 * Updates the map layout, calls the screen's onStop, then refreshes the train list when
 * AppHelper.busy is set and a list exists.
 */
package de.talnolor.android.livemap2;

import de.talnolor.framework.AppHelper;

class RedrawMapTask implements Runnable {
	final LiveMapScreen owner;
	
	RedrawMapTask(LiveMapScreen screen) {
		this.owner = screen;
	}

	public void run() {
		owner.mapController.updateLayout();
		owner.onStop();
		if(AppHelper.busy && owner.trainList != null) owner.trainList.refresh();
	}
}
