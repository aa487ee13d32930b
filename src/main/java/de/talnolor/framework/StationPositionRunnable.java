/*
 * Posted by the StationFlyout constructor; it selects the flyout's original station on the map
 * screen.
 */
package de.talnolor.framework;

class StationPositionRunnable implements Runnable {
	final StationFlyout flyout;

	StationPositionRunnable(StationFlyout parent){
		flyout = parent;
	}

	@Override
	public void run(){
		flyout.requester.selectStop(flyout.station);
	}
}
