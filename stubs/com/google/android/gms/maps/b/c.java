/*
 * Stands in for Google Maps API v2's CameraPosition under its obfuscated name com.google.android.gms.maps.b.c
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

public class c {
	/** target */
	public final k b;
	/** zoom */
	public final float c;
	/** tilt */
	public final float d;
	/** bearing */
	public final float e_2;

	/**
	 * Nothing is checked here; the real class refuses a null target and a tilt outside 0 to 90.
	 */
	public c(k target, float zoom, float tilt, float bearing) {
		this.b = target;
		this.c = zoom;
		this.d = tilt;
		this.e_2 = bearing;
	}
}
