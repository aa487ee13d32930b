/*
 * Asks the map screen to select the flyout's original station, on the UI thread.
 */
package de.talnolor.framework;

class ShowDeparturesRunnable implements Runnable {
	final StationFlyout flyout;

	ShowDeparturesRunnable(StationFlyout parent){
		flyout = parent;
	}

	@Override
	public void run(){
		flyout.requester.selectStop(flyout.station);
	}
}
