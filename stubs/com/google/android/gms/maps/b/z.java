/*
 * Stands in for Google Maps API v2's TileOverlay under its obfuscated name com.google.android.gms.maps.b.z
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import java.util.List;

public class z {
	private final List<Object> map;
	private final ae provider;
	private float zIndex;
	private boolean visible = true;

	public z(List<Object> map, aa options) {
		this.map = map;
		provider = options.provider;
		zIndex = options.zIndex;
	}

	/** remove */
	public void a() {
		map.remove(this);
	}

	/** clearTileCache: no tiles are kept */
	public void b() {
	}

	/** setZIndex */
	public void a(float index) {
		zIndex = index;
	}

	/** setVisible */
	public void a(boolean show) {
		visible = show;
	}

	/** isVisible */
	public boolean c() {
		return visible;
	}
}
