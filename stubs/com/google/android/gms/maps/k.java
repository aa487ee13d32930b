/*
 * Stands in for Google Maps API v2's GoogleMap.OnMapClickListener under its obfuscated name com.google.android.gms.maps.k
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public interface k {

	/** onMapClick */
	void a(com.google.android.gms.maps.b.k point);
}
