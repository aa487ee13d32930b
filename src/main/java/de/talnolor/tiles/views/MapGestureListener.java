/*
 * Passes each gesture from a GestureDetector to the map's overlay manager first, and applies the
 * map's own behaviour only when no overlay takes it. A double tap that no overlay takes moves the
 * map to the tapped point and zooms in. A fling starts the view's Scroller, bounded by the map
 * size at the current zoom, and a scroll moves the view by the finger distance. Long press, show
 * press, single tap up and confirmed single tap go only to the overlays.
 */
package de.talnolor.tiles.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import de.talnolor.tiles.geo.GeoPoint;

public class MapGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

	private final MapView mapView;
	/**
	 * Despite its name, this holds the map's controller, which is used for animateTo and the zoom
	 * calls.
	 */
	private final MapController projection;

	public MapGestureListener(MapView mapView) {
		this.mapView = mapView;
		this.projection = mapView.getController();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Overlays get the tap first; the map moves and zooms only when none of them reports it
		// handled.
		boolean gestureIsEaten = mapView.getOverlayManager().onDoubleTap(e, mapView);
		if (!gestureIsEaten) {
			int eventX = (int) e.getX();
			int eventY = (int) e.getY();
			// Screen pixels become a GeoPoint at the current zoom; fromPixels returns null while
			// the view has no width or height.
			GeoPoint geoPoint = mapView.getProjection().fromPixels(eventX, eventY);
			projection.animateTo(geoPoint);
			// The result of zoomIn becomes the value returned for the double tap.
			gestureIsEaten = projection.zoomIn();
		}
		return gestureIsEaten;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return mapView.getOverlayManager().onDoubleTapEvent(e, mapView);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return mapView.getOverlayManager().onSingleTapConfirmed(e, mapView);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The overlay result does not change the outcome: the down event is reported as handled in
		// both branches.
		if (mapView.getOverlayManager().onDown(e, mapView)) {
			return true;
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mapView.getOverlayManager().onFling(e1, e2, velocityX, velocityY, mapView)) {
			return true;
		}
		// Fling the map.
		Scroller scroller = mapView.getScroller();
		// A fling still running is stopped first, so the new fling starts from the current scroll
		// position.
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
		// The scroll bound is the full map width at this zoom, for example 256 << 3 = 2048, giving
		// a range of -2048 to 2048 on both axes.
		int maxScroll = mapView.getProjection().mapSize(mapView.getZoomLevel());
		// Velocities are negated because the scroll offset moves opposite to the finger.
		scroller.fling(mapView.getScrollX(), mapView.getScrollY(), (int) -velocityX, (int) -velocityY, -maxScroll, maxScroll, -maxScroll, maxScroll);
		mapView.postInvalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mapView.getOverlayManager().onLongPress(e, mapView);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mapView.getOverlayManager().onScroll(e1, e2, distanceX, distanceY, mapView)) {
			// Distances are cast to int, so the fractional part of each scroll step is dropped.
			mapView.scrollBy((int) distanceX, (int) distanceY);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		mapView.getOverlayManager().onShowPress(e, mapView);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return mapView.getOverlayManager().onSingleTapUp(e, mapView);
	}
}
