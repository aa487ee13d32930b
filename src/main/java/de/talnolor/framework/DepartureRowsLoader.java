/*
 * Runs on the UI thread: it attaches the flyout's adapter to the list, adds at most the first five
 * routes, sets expanded from whether the adapter now holds rows, and refreshes the icons and list
 * visibility.
 */
package de.talnolor.framework;

import de.talnolor.main.RouteSet;

class DepartureRowsLoader implements Runnable {
	final StationFlyout flyout;
	final RouteSet rows;

	DepartureRowsLoader(StationFlyout parent, de.talnolor.main.RouteSet rows){
		flyout = parent;
		this.rows = rows;
	}

	@Override
	public void run(){
		flyout.departureList.setAdapter(flyout.departureAdapter);
		if(rows != null){
			for(int i = 0; i < 5 && i < rows.getRouteCount(); i ++){
				flyout.departureAdapter.add(rows.getRouteAt(i));
			}
		}
		flyout.expanded = !flyout.departureAdapter.isEmpty();
		flyout.updateIcons();
	}
}
