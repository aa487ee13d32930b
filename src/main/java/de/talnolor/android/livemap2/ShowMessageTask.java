/*
 * Sets the info message text first, then makes the info box visible; HideLabelTask hides it again.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class ShowMessageTask implements Runnable {
	final LiveMapScreen owner;
	final String text;
	
	ShowMessageTask(LiveMapScreen screen, String text) {
		this.owner = screen;
		this.text = text;
	}
	
	public void run() {
		owner.infoMessage.setText(text);
		owner.infoBox.setVisibility(View.VISIBLE);
	}
}
