/*
 * Stands in for Google Maps API v2's LatLng under its obfuscated name com.google.android.gms.maps.b.k
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

/**
 * Compared by identity here; the real LatLng is equal by latitude and longitude.
 */
public class k {
	/** latitude */
	public final double b;
	/** longitude */
	public final double c;

	public k(double latitude, double longitude) {
		this.b = Math.max(-90, Math.min(90, latitude));
		this.c = longitude >= -180 && longitude < 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
