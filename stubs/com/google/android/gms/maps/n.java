/*
 * Stands in for Google Maps API v2's GoogleMapOptions under its obfuscated name com.google.android.gms.maps.n
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public class n {
	boolean option;

	/** an option flag (the app sets it false before the view is built) */
	public n c(boolean value) {
		option = value;
		return this;
	}
}
