/*
 * Stands in for Google Maps API v2's UiSettings under its obfuscated name com.google.android.gms.maps.UiSettings
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

/**
 * The flags are only kept here; the real settings show or hide the map's buttons.
 */
public class UiSettings {
	boolean zoomControls = true;
	boolean compass = true;

	/** setZoomControlsEnabled */
	public void a(boolean enabled) {
		zoomControls = enabled;
	}

	/** setCompassEnabled */
	public void b(boolean enabled) {
		compass = enabled;
	}
}
