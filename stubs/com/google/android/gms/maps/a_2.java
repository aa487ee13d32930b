/*
 * Stands in for Google Maps API v2's CameraUpdate under its obfuscated name com.google.android.gms.maps.a_2
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public abstract class a_2 {

	/** the camera position this update gives on the map */
	abstract com.google.android.gms.maps.b.c a(c map);
}
