/*
 * Stands in for Google Maps API v2's Projection under its obfuscated name com.google.android.gms.maps.Projection
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b.l;

/**
 * Web Mercator: the world is 256 * 2^zoom density-independent pixels wide; the camera target lies in
 * the middle of the map view less its padding. Tilt and bearing are not drawn, so they are left out.
 */
public class Projection {
	private final double targetX;
	private final double targetY;
	private final double scale;
	private final int width;
	private final int height;
	private final float centreX;
	private final float centreY;

	Projection(com.google.android.gms.maps.b.c camera, int width, int height, int[] padding, float density) {
		targetX = worldX(camera.b.c);
		targetY = worldY(camera.b.b);
		scale = 256 * Math.pow(2, camera.c) * density;
		this.width = width;
		this.height = height;
		centreX = padding[0] + (width - padding[0] - padding[2]) / 2f;
		centreY = padding[1] + (height - padding[1] - padding[3]) / 2f;
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double worldX) {
		return worldX * 360 - 180;
	}

	static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}

	/** toScreenLocation */
	public Point a(k location) {
		double dx = worldX(location.c) - targetX;
		dx -= Math.floor(dx + 0.5);
		return new Point((int) Math.round(centreX + dx * scale), (int) Math.round(centreY + (worldY(location.b) - targetY) * scale));
	}

	k fromScreenLocation(float x, float y) {
		return new k(latitude(targetY + (y - centreY) / scale), longitude(targetX + (x - centreX) / scale));
	}

	/** getVisibleRegion */
	public VisibleRegion a() {
		return new VisibleRegion(new l(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
	}
}
