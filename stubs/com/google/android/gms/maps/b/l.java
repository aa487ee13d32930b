/*
 * Stands in for Google Maps API v2's LatLngBounds under its obfuscated name com.google.android.gms.maps.b.l
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

public class l {
	/** southwest */
	public final k b;
	/** northeast */
	public final k c;

	/**
	 * Nothing is checked here; the real bounds throw when the southwest lies north of the
	 * northeast.
	 */
	public l(k southwest, k northeast) {
		this.b = southwest;
		this.c = northeast;
	}

	/** contains; the bounds may cross the 180th meridian */
	public boolean a(k point) {
		if (point.b < b.b || point.b > c.b) {
			return false;
		}
		return b.c <= c.c ? point.c >= b.c && point.c <= c.c : point.c >= b.c || point.c <= c.c;
	}
}
