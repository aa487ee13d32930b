/*
 * When start and end coincide, zooms to that point at level 12; otherwise adds an overlay, passing
 * end before start, with the screen's control bar.
 */
package de.talnolor.android.livemap2;

class MoveMapTask implements Runnable {
	final LiveMapScreen owner;
	final int endX, endY;
	final int startX, startY;
	
	MoveMapTask(LiveMapScreen screen, int startX, int endX, int startY, int endY) {
		this.owner = screen;
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
	}

	public void run() {
		if(startX == endX && startY == endY) {
			owner.mapController.zoomTo(startX, startY, 12.0f, false);
		}
		else {
			owner.mapController.addOverlay(endX, endY, startX, startY, owner.controlBar);
		}
	}
}
