/*
 * Posted when the stop search returns nothing; it selects the flyout's original station on the map
 * screen.
 */
package de.talnolor.framework;

class ShowNoResultRunnable implements Runnable {
	final StationFlyout flyout;

	ShowNoResultRunnable(StationFlyout parent){
		flyout = parent;
	}

	@Override
	public void run(){
		flyout.requester.selectStop(flyout.station);
	}
}
