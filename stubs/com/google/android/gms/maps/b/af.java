/*
 * Stands in for Google Maps API v2's UrlTileProvider under its obfuscated name com.google.android.gms.maps.b.af
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import java.net.URL;

public abstract class af implements ae {
	final int width;
	final int height;

	public af(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** getTileUrl */
	public abstract URL b(int x, int y, int zoom);
}
