package de.talnolor.tiles.views.overlays;

import android.graphics.Canvas;

import de.talnolor.tiles.views.MapView;

/**
 * Something drawn over the tiles. The canvas has its origin at the map's centre, in map pixels of
 * the current zoom level.
 */
public abstract class Overlay {

	/**
	 * Called on each redraw of the map; anything drawn must use the centre origin and the current
	 * zoom level's pixels.
	 */
	public abstract void draw(Canvas canvas, MapView mapView);
}
