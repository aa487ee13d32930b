/*
 * Stands in for Google Maps API v2's BitmapDescriptor under its obfuscated name com.google.android.gms.maps.b.a_2
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import android.graphics.Bitmap;

public class a_2 {
	final int resourceId;
	final Bitmap bitmap;

	a_2(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
