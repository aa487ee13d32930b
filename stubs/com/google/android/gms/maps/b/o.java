/*
 * Stands in for Google Maps API v2's Marker under its obfuscated name com.google.android.gms.maps.b.o
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import java.util.List;

public class o {
	private final List<o> map;
	private k position;
	private String title;
	private String snippet;
	private a_2 icon;
	private boolean visible;
	private float rotation;
	private boolean infoWindowShown;

	public o(List<o> map, p options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		visible = options.visible;
		rotation = options.rotation;
	}

	/** remove */
	public void a() {
		map.remove(this);
	}

	/** getPosition */
	public k b() {
		return position;
	}

	/** showInfoWindow */
	public void c() {
		// Never cleared here; the real map keeps only one info window open.
		infoWindowShown = true;
	}

	/** isInfoWindowShown */
	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public boolean isVisible() {
		return visible;
	}

	/** setVisible */
	public void a(boolean show) {
		visible = show;
	}

	/** setPosition */
	public void a(k latLng) {
		position = latLng;
	}

	/** setTitle */
	public void a(String text) {
		title = text;
	}

	/** setSnippet */
	public void b(String text) {
		snippet = text;
	}

	/** setIcon */
	public void a(a_2 descriptor) {
		icon = descriptor;
	}

	/** setRotation */
	public void a(float degrees) {
		rotation = degrees;
	}
}
