/*
 * Stands in for Google Maps API v2's Polyline under its obfuscated name com.google.android.gms.maps.b.t
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

import java.util.ArrayList;
import java.util.List;

public class t {
	private final List<Object> map;
	private final List<k> points;
	private final float width;
	private final int color;

	public t(List<Object> map, u options) {
		this.map = map;
		points = new ArrayList<k>(options.points);
		width = options.width;
		color = options.color;
	}

	/** remove */
	public void a() {
		map.remove(this);
	}
}
