/*
 * Runnable that creates a MapView from the activity's context and stores it in the owning panel's
 * mapView field.
 */
package de.talnolor.tiles.views;

import de.talnolor.framework.AppContext;

class MapViewCreator implements Runnable {
	final TileMapPanel owner;
	final AppContext activity;

	MapViewCreator(TileMapPanel owner, AppContext activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void run() {
		owner.mapView = new MapView(activity.getContext());
	}
}
