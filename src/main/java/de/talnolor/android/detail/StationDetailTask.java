/*
 * Runnable that StationDetailScreen.onClick posts with a delay; it opens the info panel for that
 * screen's item.
 */
package de.talnolor.android.detail;

class StationDetailTask implements Runnable{
	
	final StationDetailScreen station;
	
	StationDetailTask(StationDetailScreen station) {
		this.station = station;
	}
	
	@Override
	public void run() {
    	station.requester.showInfoPanel(station.getItem());
    }
	
}
