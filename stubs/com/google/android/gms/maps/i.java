/*
 * Stands in for Google Maps API v2's GoogleMap.OnCameraChangeListener under its obfuscated name com.google.android.gms.maps.i
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public interface i {

	/** onCameraChange */
	void a(com.google.android.gms.maps.b.c position);
}
