/*
 * Stands in for Google Maps API v2's GroundOverlayOptions under its obfuscated name com.google.android.gms.maps.b.i
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

public class i {
	a_2 image;
	k position;
	float width;
	float bearing;
	float zIndex;

	/** image */
	public i a(a_2 descriptor) {
		image = descriptor;
		return this;
	}

	/** position, with the width in metres */
	public i a(k location, float widthMetres) {
		position = location;
		// Any width is kept here; the real options throw on a negative one.
		width = widthMetres;
		return this;
	}

	/** bearing */
	public i a(float degrees) {
		bearing = degrees;
		return this;
	}

	/** zIndex */
	public i b(float index) {
		zIndex = index;
		return this;
	}
}
