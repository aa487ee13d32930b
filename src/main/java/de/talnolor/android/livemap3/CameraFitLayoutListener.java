/*
 * Defers an addOverlay call until the map view has been laid out. addOverlay registers this
 * listener while the view width is 0 or less, and the first layout pass repeats the call with the
 * same E6 bounds and controls view.
 */
package de.talnolor.android.livemap3;

import android.view.View;
import android.view.ViewTreeObserver;

class CameraFitLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final MapController caller;
	private final int latE6sw;
	private final int lonE6sw;
	private final int latE6ne;
	private final int lonE6ne;
	private final View controls;

	CameraFitLayoutListener(MapController caller,int latE6sw, int lonE6sw, int latE6ne,
            int lonE6ne, View controls) {
		this.caller=caller;
		this.latE6sw=latE6sw;
		this.lonE6sw=lonE6sw;
		this.latE6ne=latE6ne;
		this.lonE6ne=lonE6ne;
		this.controls=controls;
	}

	@Override
	public void onGlobalLayout() {
		// The listener is unregistered first because addOverlay may register a fresh one if the
		// width is still not positive, and every later layout pass would otherwise re-run the fit.
		caller.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		caller.addOverlay(this.latE6sw, this.lonE6sw, this.latE6ne, this.lonE6ne, this.controls);
		
		
	}
}
