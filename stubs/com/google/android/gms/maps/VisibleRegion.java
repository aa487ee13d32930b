/*
 * Stands in for Google Maps API v2's VisibleRegion under its obfuscated name com.google.android.gms.maps.VisibleRegion
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

/**
 * Only the bounds are kept here; the real class also gives the four corner points.
 */
public class VisibleRegion {
	/** latLngBounds */
	public final com.google.android.gms.maps.b.l f;

	VisibleRegion(com.google.android.gms.maps.b.l bounds) {
		f = bounds;
	}
}
