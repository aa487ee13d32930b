/*
 * Keeps whether live trains are on, true at first, and applies it to the map view's visibility
 * only while the panel is shown.
 */
package de.talnolor.android.livemap2.overlay;

import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.overlay.OverlayBase;
import de.talnolor.framework.AppContext;

/**
 * The live trains on the map, switched on and off from the station strip.
 */
public class TrainsLayer extends OverlayBase {

	private boolean enabled = true;

	public TrainsLayer(LiveMapScreen screen, AppContext appContext, MapView2 mapView) {
		super(screen, appContext, mapView);
	}

	@Override
	public void onShow() {
		super.onShow();
		mapView.setVisible(enabled);
	}

	@Override
	public void onHide() {
		mapView.setVisible(false);
		super.onHide();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// When the panel is not shown, the value is only stored and takes effect at the next
		// onShow.
		if (isShown())
			mapView.setVisible(enabled);
	}
}
