/*
 * Zoom-in button handler: zooms the panel's map in through its controller and restarts the timer
 * that hides the buttons.
 */
package de.talnolor.tiles.views;

import android.view.View;

class ZoomInClickListener implements View.OnClickListener {
	final TileMapPanel owner;

	ZoomInClickListener(TileMapPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.mapView.getController().zoomIn();
		if (owner.zoomControls.getChildCount() > 0) {
			owner.scheduleHide();
		}
	}
}
