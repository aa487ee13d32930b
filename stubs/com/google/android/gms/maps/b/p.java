/*
 * Stands in for Google Maps API v2's MarkerOptions under its obfuscated name com.google.android.gms.maps.b.p
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

public class p {
	k position;
	String title;
	String snippet;
	a_2 icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	boolean visible = true;
	float rotation;
	boolean flat;

	/** position */
	public p a(k latLng) {
		position = latLng;
		return this;
	}

	/** title */
	public p a(String text) {
		title = text;
		return this;
	}

	/** snippet */
	public p b(String text) {
		snippet = text;
		return this;
	}

	/** icon */
	public p a(a_2 descriptor) {
		icon = descriptor;
		return this;
	}

	/** anchor */
	public p a(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	/** visible */
	public p a(boolean show) {
		visible = show;
		return this;
	}

	/** rotation */
	public p a(float degrees) {
		rotation = degrees;
		return this;
	}

	/** flat */
	public p b(boolean isFlat) {
		flat = isFlat;
		return this;
	}
}
