/*
 * Stands in for Google Maps API v2's GoogleMap.CancelableCallback under its obfuscated name com.google.android.gms.maps.h
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

public interface h {

	/** onFinish */
	void a();

	/** onCancel */
	void b();
}
