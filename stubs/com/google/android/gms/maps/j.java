/*
 * Stands in for Google Maps API v2's GoogleMap.OnInfoWindowClickListener under its obfuscated name com.google.android.gms.maps.j
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public interface j {

	/** onInfoWindowClick */
	void a(com.google.android.gms.maps.b.o marker);
}
