/*
 * Stands in for Google Maps API v2's MapsInitializer under its obfuscated name com.google.android.gms.maps.r
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

import android.content.Context;

public class r {

	/** initialize: the stand-in map needs nothing, so it is always available */
	public static void a(Context context) {
	}
}
