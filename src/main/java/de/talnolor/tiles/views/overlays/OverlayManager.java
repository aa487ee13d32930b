package de.talnolor.tiles.views.overlays;

import android.graphics.Canvas;
import android.view.MotionEvent;

import de.talnolor.tiles.views.MapView;

import java.util.ArrayList;

/**
 * The overlays of a map, drawn in order. Gestures are offered to the overlays before the map
 * handles them; the overlays here only draw, so none consumes a gesture.
 */
public class OverlayManager extends ArrayList<Overlay> {

	/**
	 * Drawn in list order, so a later overlay paints over an earlier one.
	 */
	public void draw(Canvas canvas, MapView mapView) {
		for (Overlay overlay : this)
			overlay.draw(canvas, mapView);
	}

	public boolean onDoubleTap(MotionEvent e, MapView mapView) {
		// False leaves the gesture to the map; every handler below answers the same way.
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onDown(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapView mapView) {
		return false;
	}

	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
		return false;
	}

	public boolean onShowPress(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Empty: the next draw picks up the new zoom level from the map view.
	 */
	public void onScale(float scale, int x, int y) {
	}

	public void onScaleEnd() {
	}
}
