/*
 * Stands in for Google Maps API v2's CameraUpdateFactory under its obfuscated name com.google.android.gms.maps.b_2
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b.l;

public class b_2 {

	/** newCameraPosition */
	public static a_2 a(final com.google.android.gms.maps.b.c position) {
		return new a_2() {
			@Override
			com.google.android.gms.maps.b.c a(c map) {
				return position;
			}
		};
	}

	/** newLatLng */
	public static a_2 a(final k target) {
		return new a_2() {
			@Override
			com.google.android.gms.maps.b.c a(c map) {
				com.google.android.gms.maps.b.c old = map.a();
				return new com.google.android.gms.maps.b.c(target, old.c, old.d, old.e_2);
			}
		};
	}

	/** newLatLngZoom */
	public static a_2 a(final k target, final float zoom) {
		return new a_2() {
			@Override
			com.google.android.gms.maps.b.c a(c map) {
				com.google.android.gms.maps.b.c old = map.a();
				return new com.google.android.gms.maps.b.c(target, zoom, old.d, old.e_2);
			}
		};
	}

	/** newLatLngBounds: the largest zoom that shows the bounds in width x height pixels less the padding */
	public static a_2 a(final l bounds, final int width, final int height, final int padding) {
		return new a_2() {
			@Override
			com.google.android.gms.maps.b.c a(c map) {
				double west = Projection.worldX(bounds.b.c);
				double spanX = Projection.worldX(bounds.c.c) - west;
				if (spanX < 0) {
					spanX += 1;
				}
				double north = Projection.worldY(bounds.c.b);
				double spanY = Projection.worldY(bounds.b.b) - north;
				double tile = 256 * map.density();
				double zoom = Math.log(Math.min((width - 2 * padding) / (spanX * tile), (height - 2 * padding) / (spanY * tile))) / Math.log(2);
				k centre = new k(Projection.latitude(north + spanY / 2), Projection.longitude(west + spanX / 2));
				return new com.google.android.gms.maps.b.c(centre, (float) zoom, 0, 0);
			}
		};
	}

	/** zoomIn (guess: which of a() and b() zooms in is not known) */
	public static a_2 a() {
		return zoomBy(1);
	}

	/** zoomOut */
	public static a_2 b() {
		return zoomBy(-1);
	}

	private static a_2 zoomBy(final float amount) {
		return new a_2() {
			@Override
			com.google.android.gms.maps.b.c a(c map) {
				com.google.android.gms.maps.b.c old = map.a();
				return new com.google.android.gms.maps.b.c(old.b, old.c + amount, old.d, old.e_2);
			}
		};
	}
}
