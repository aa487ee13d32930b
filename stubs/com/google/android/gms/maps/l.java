/*
 * Stands in for Google Maps API v2's GoogleMap.OnMarkerClickListener under its obfuscated name com.google.android.gms.maps.l
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public interface l {

	/** onMarkerClick: true when the listener has handled the click */
	boolean b(com.google.android.gms.maps.b.o marker);
}
