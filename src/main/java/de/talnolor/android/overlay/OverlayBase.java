package de.talnolor.android.overlay;

import android.view.ViewGroup;

import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;

/**
 * Base of the live map's panels: it keeps the screen, the context and the map, and whether the
 * panel is shown. The screen hands every panel its show/hide, camera, tap and command events; a
 * panel overrides those it reacts to.
 */
public abstract class OverlayBase {

	protected final LiveMapScreen screen;
	protected final AppContext appContext;
	protected final MapView2 mapView;
	/**
	 * onShow and onHide keep this flag, so subclasses must call super for isShown to be right.
	 */
	private boolean shown;

	public OverlayBase(LiveMapScreen screen, AppContext appContext, MapView2 mapView) {
		this.screen = screen;
		this.appContext = appContext;
		this.mapView = mapView;
	}

	public void onShow() {
		shown = true;
	}

	public void onHide() {
		shown = false;
	}

	public boolean isShown() {
		return shown;
	}

	/**
	 * This changes only the flag. None of a subclass's show or hide work runs.
	 */
	public void setShown(boolean shown) {
		this.shown = shown;
	}

	/**
	 * The camera moved to the given zoom, bearing and tilt.
	 */
	public void moveTo(float zoom, float bearing, float tilt) {
	}

	/**
	 * The map was tapped at the given position in micro-degrees.
	 */
	public void onTap(int lat, int lon) {
	}

	/**
	 * This does nothing by default. Panels that react to commands override it.
	 */
	public void onRequestEvent(Command command, TalnolorFragment sender) {
	}

	/**
	 * Adds the panel's attribution text to the map's overlay area.
	 */
	public void addAttribution(ViewGroup parent) {
	}
}
