/*
 * Cycles the map mode 0, 1, 2, 0, going from 1 straight to 0 when the timetable panel is
 * unavailable and showing or hiding that panel at mode 2. The button shows mapBitmap only in mode
 * 1.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class PlayButtonListener implements View.OnClickListener {
	final LiveMapScreen owner;
	
	PlayButtonListener(LiveMapScreen parent) {
		this.owner = parent;
	}

	@Override
	public void onClick(View v) {
		if(owner.getMapMode() == 2) {
			owner.timetablePanel.onHide();
			owner.setMapMode(0);
		} else if(owner.getMapMode() == 0) {
			owner.setMapMode(1);
		} else if(owner.getMapMode() == 1) {
			if(owner.timetablePanel.isAvailable()) {
				owner.setMapMode(2);
				owner.timetablePanel.onShow();
			}
			else {
				owner.setMapMode(0);
			}
		}
		owner.mapModeButton.setImageBitmap(owner.getMapMode() == 1 ? LiveMapScreen.mapBitmap : LiveMapScreen.satelliteBitmap);
	}
}
