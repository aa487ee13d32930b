/*
 * Stands in for Google Maps API v2's GroundOverlay under its obfuscated name com.google.android.gms.maps.b.h
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import java.util.List;

public class h {
	private static final double METRES_PER_DEGREE = 111320;
	private final List<Object> map;
	private final a_2 image;
	private k position;
	private float width;
	private float bearing;
	private boolean visible = true;

	public h(List<Object> map, i options) {
		this.map = map;
		image = options.image;
		position = options.position;
		width = options.width;
		bearing = options.bearing;
	}

	/** remove */
	public void a() {
		map.remove(this);
	}

	/** setVisible */
	public void a(boolean show) {
		visible = show;
	}

	/** setDimensions: the width in metres */
	public void a(float widthMetres) {
		width = widthMetres;
	}

	/** setPosition */
	public void a(k location) {
		position = location;
	}

	/** getPosition */
	public k b() {
		return position;
	}

	/** setBearing */
	public void b(float degrees) {
		bearing = degrees;
	}

	/** getBounds: the image centred on its position, as high as its picture keeps it */
	public l c() {
		// A resource image counts as square here; the real map keeps that picture's proportions.
		float height = image != null && image.bitmap != null ? width * image.bitmap.getHeight() / image.bitmap.getWidth() : width;
		double halfLat = height / 2 / METRES_PER_DEGREE;
		double halfLng = width / 2 / (METRES_PER_DEGREE * Math.max(0.01, Math.cos(Math.toRadians(position.b))));
		return new l(new k(position.b - halfLat, position.c - halfLng), new k(position.b + halfLat, position.c + halfLng));
	}
}
