/*
 * On click, zooms to level 12 at the getWidth and getHeight values of the controller's last
 * selection; without a selection nothing happens.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class CenterTrainListener implements View.OnClickListener {
	final LiveMapScreen owner;

	CenterTrainListener(LiveMapScreen parent) {
		this.owner = parent;
	}

	@Override
	public void onClick(View v) {
		ItemSnapshot selected = owner.mapController.getLastSelection();
		if(selected != null) owner.mapController.zoomTo(selected.getWidth(), selected.getHeight(), 12.0f, true);
	}
}
