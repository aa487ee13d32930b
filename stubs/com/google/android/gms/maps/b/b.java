/*
 * Stands in for Google Maps API v2's BitmapDescriptorFactory under its obfuscated name com.google.android.gms.maps.b.b
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import android.graphics.Bitmap;

public class b {

	/** fromResource */
	public static a_2 a(int resourceId) {
		return new a_2(resourceId, null);
	}

	/** fromBitmap */
	public static a_2 a(Bitmap image) {
		return new a_2(0, image);
	}
}
