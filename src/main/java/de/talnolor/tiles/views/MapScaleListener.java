/*
 * Turns a pinch into a zoom around the pinch focus. onScaleBegin resets the accumulated factor and
 * records the focus pixel. Each onScale multiplies the factor, shows a preview through the overlay
 * manager and computes the map center that keeps the focus fixed. onScaleEnd rounds log2 of the
 * factor to whole zoom levels and applies that center and zoom through the controller.
 */
package de.talnolor.tiles.views;

import android.graphics.Rect;
import android.view.ScaleGestureDetector;

import de.talnolor.tiles.geo.GeoPoint;

public class MapScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

	private final MapView mapView;

	private float scale;
	private GeoPoint focusPoint;
	private final MapController projection;

	private int focusX;
	private int focusY;

	public MapScaleListener(MapView mapView) {
		this.mapView = mapView;
		this.projection = mapView.getController();
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		scale *= detector.getScaleFactor();

		// Each doubling of scale is one zoom level: scale 2 gives +1, and 0.5 gives -1.
		double zoomLevel = mapView.getZoomLevel() + Math.log(scale) / Math.log(2);
		// The bounds are strict, so a step that reaches exactly the max or min level is undone in
		// the else branch.
		if (zoomLevel < mapView.getMaxZoomLevel() && zoomLevel > mapView.getMinZoomLevel()) {
			Rect mapBounds = mapView.getScreenRect(null);
			mapView.getOverlayManager().onScale(scale, mapBounds.left + focusX, mapBounds.top + focusY);
			focusPoint = mapView.getMapCenter();
			GeoPoint focusGeoPoint = mapView.getProjection().fromPixelsAtZoom(focusX, focusY, mapView.getZoomLevel());
			// The new center lies on the bearing from the focus toward the current center, at that
			// distance divided by scale. A center 1000 m away at scale 2 moves to 500 m, which
			// keeps the focus point under the fingers.
			int xDelta = focusGeoPoint.distanceTo(focusPoint);
			double yDelta = focusGeoPoint.bearingTo(focusPoint);
			double normalizedX = (double) xDelta / scale;
			focusPoint = focusGeoPoint.destinationPoint(normalizedX, (float) yDelta);
			mapView.postInvalidate();
		} else {
			// A rejected step is divided back out, so scale holds only accepted steps.
			scale /= detector.getScaleFactor();
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		scale = 1.0f;
		focusX = (int) detector.getFocusX();
		focusY = (int) detector.getFocusY();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mapView.getOverlayManager().onScaleEnd();
		// Rounding snaps to whole levels: scale 1.5 gives log2 0.58, which rounds to 1, while 1.3
		// gives 0.38, which rounds to 0.
		int zoomLevel = (int) Math.round(Math.log(scale) / Math.log(2));
		if (mapView.getZoomLevel() + zoomLevel > mapView.getMaxZoomLevel() || mapView.getZoomLevel() + zoomLevel < mapView.getMinZoomLevel()) {
			return;
		}
		if (zoomLevel != 0) {
			// A nonzero level means scale left 1.0, which happens only in an accepted onScale
			// step, and that step also set focusPoint.
			projection.setCenter(focusPoint);
			projection.setZoom(zoomLevel + mapView.getZoomLevel());
		} else {
			mapView.postInvalidate();
		}
	}
}
