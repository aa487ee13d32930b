/*
 * Hides the screen's info box by setting it GONE, undoing ShowMessageTask.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class HideLabelTask implements Runnable {
	final LiveMapScreen owner;
	
	HideLabelTask(LiveMapScreen screen) {
		this.owner = screen;
	}

	public void run() {
		owner.infoBox.setVisibility(View.GONE);
	}
}
