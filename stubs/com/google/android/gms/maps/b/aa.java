/*
 * Stands in for Google Maps API v2's TileOverlayOptions under its obfuscated name com.google.android.gms.maps.b.aa
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

public class aa {
	ae provider;
	float zIndex;

	/** tileProvider */
	public aa a(ae tileProvider) {
		provider = tileProvider;
		return this;
	}

	/** zIndex */
	public aa a(float index) {
		zIndex = index;
		return this;
	}
}
