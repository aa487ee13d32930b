/*
 * Turns a geographic point into the map-pixel scroll offset MapView uses and moves there, either
 * animated through the view's Scroller or at once. Zoom changes are clamped to the view's limits
 * and handed to MapView.setZoomLevel, which rescales the offset.
 */
package de.talnolor.tiles.views;

import android.graphics.Point;

import de.talnolor.tiles.geo.GeoPoint;

/**
 * Moves and zooms a tile MapView within its zoom limits.
 */
public class MapController {

	private final MapView mapView;

	public MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		if (point == null)
			return;
		Point target = mapView.getProjection().toMapPixels(point, null, mapView.getZoomLevel());
		int x = mapView.getScrollX();
		int y = mapView.getScrollY();
		// The running animation is stopped first so its old target cannot override the new start
		// position.
		mapView.getScroller().forceFinished(true);
		mapView.getScroller().startScroll(x, y, target.x - x, target.y - y);
		mapView.postInvalidate();
	}

	public void setCenter(GeoPoint point) {
		if (point == null)
			return;
		Point target = mapView.getProjection().toMapPixels(point, null, mapView.getZoomLevel());
		mapView.getScroller().forceFinished(true);
		mapView.scrollTo(target.x, target.y);
		mapView.postInvalidate();
	}

	/**
	 * @return whether the zoom level changed
	 */
	public boolean setZoom(int zoomLevel) {
		// With limits 2 to 18, a request for 20 becomes 18; at 18, zoomIn therefore returns false
		// and changes nothing.
		int zoom = Math.max(mapView.getMinZoomLevel(), Math.min(mapView.getMaxZoomLevel(), zoomLevel));
		if (zoom == mapView.getZoomLevel())
			return false;
		mapView.setZoomLevel(zoom);
		return true;
	}

	public boolean zoomIn() {
		return setZoom(mapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return setZoom(mapView.getZoomLevel() - 1);
	}
}
