/*
 * Stands in for Google Maps API v2's PolylineOptions under its obfuscated name com.google.android.gms.maps.b.u
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import java.util.ArrayList;
import java.util.List;

public class u {
	final List<k> points = new ArrayList<k>();
	float width = 10;
	boolean geodesic;
	int color = 0xff000000;
	float zIndex;

	/** width */
	public u a(float pixels) {
		width = pixels;
		return this;
	}

	/** geodesic */
	public u a(boolean isGeodesic) {
		geodesic = isGeodesic;
		return this;
	}

	/** color */
	public u a(int argb) {
		color = argb;
		return this;
	}

	/** zIndex */
	public u b(float index) {
		zIndex = index;
		return this;
	}

	/** add */
	public u a(k point) {
		points.add(point);
		return this;
	}
}
