/*
 * Stands in for Google Maps API v2's GoogleMap under its obfuscated name com.google.android.gms.maps.c.
 * A plain map: it keeps the camera, map type, markers, polylines, ground and tile overlays as state,
 * projects with Web Mercator math (see Projection), draws nothing but the plain background of its
 * MapView, and calls its listeners as a map would: after each camera move, on a tap of the view (a
 * marker under the finger, its info window when that is open, else the map) and when a drag of the
 * view has moved the camera.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.b.o;
import com.google.android.gms.maps.b.t;
import com.google.android.gms.maps.b.z;

import java.util.ArrayList;
import java.util.List;

public class c {
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private com.google.android.gms.maps.b.c camera = new com.google.android.gms.maps.b.c(new com.google.android.gms.maps.b.k(0, 0), MIN_ZOOM, 0, 0);
	private int mapType = 1;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final int[] padding = new int[4];
	private final List<o> markers = new ArrayList<o>();
	/** polylines, ground overlays and tile overlays */
	private final List<Object> overlays = new ArrayList<Object>();
	private i cameraListener;
	private j infoWindowListener;
	private k mapClickListener;
	private l markerClickListener;

	c(MapView view) {
		this.view = view;
	}

	float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	/** getCameraPosition */
	public com.google.android.gms.maps.b.c a() {
		return camera;
	}

	/** moveCamera */
	public void a(a_2 update) {
		move(update.a(this));
	}

	/** animateCamera: the camera is there at once */
	public void b(a_2 update) {
		a(update);
	}

	/** animateCamera with a callback, told of the end once the camera is there */
	public void a(a_2 update, final h callback) {
		a(update);
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.a();
				}
			});
		}
	}

	void move(com.google.android.gms.maps.b.c position) {
		float zoom = Float.isNaN(position.c) ? camera.c : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.c));
		camera = new com.google.android.gms.maps.b.c(position.b, zoom, position.d, position.e_2);
		view.invalidate();
		final com.google.android.gms.maps.b.c moved = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) {
					cameraListener.a(moved);
				}
			}
		});
	}

	/** setMapType */
	public void a(int type) {
		mapType = type;
	}

	/** getMapType */
	public int b() {
		return mapType;
	}

	/** setMyLocationEnabled */
	public void a(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** isMyLocationEnabled */
	public boolean c() {
		return myLocationEnabled;
	}

	/** getMyLocation: the stand-in has no location source of its own */
	public Location d() {
		return null;
	}

	/** getUiSettings */
	public UiSettings e() {
		return uiSettings;
	}

	/** getProjection */
	public Projection f() {
		return new Projection(camera, view.getWidth(), view.getHeight(), padding, density());
	}

	/** setPadding */
	public void a(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	/** addMarker */
	public o a(com.google.android.gms.maps.b.p options) {
		o marker = new o(markers, options);
		markers.add(marker);
		return marker;
	}

	/** addPolyline */
	public t a(com.google.android.gms.maps.b.u options) {
		t polyline = new t(overlays, options);
		overlays.add(polyline);
		return polyline;
	}

	/** addGroundOverlay */
	public com.google.android.gms.maps.b.h a(com.google.android.gms.maps.b.i options) {
		com.google.android.gms.maps.b.h overlay = new com.google.android.gms.maps.b.h(overlays, options);
		overlays.add(overlay);
		return overlay;
	}

	/** addTileOverlay */
	public z a(com.google.android.gms.maps.b.aa options) {
		z overlay = new z(overlays, options);
		overlays.add(overlay);
		return overlay;
	}

	/** setOnCameraChangeListener */
	public void a(i listener) {
		cameraListener = listener;
	}

	/** setOnInfoWindowClickListener */
	public void a(j listener) {
		infoWindowListener = listener;
	}

	/** setOnMapClickListener */
	public void a(k listener) {
		mapClickListener = listener;
	}

	/** setOnMarkerClickListener */
	public void a(l listener) {
		markerClickListener = listener;
	}

	/** a tap on the view: the topmost visible marker under it, else the map itself */
	void tap(float x, float y) {
		Projection projection = f();
		// A square 24 dp each way from the marker's position counts as a hit; the real map tests
		// the drawn icon.
		float reach = 24 * density();
		for (int n = markers.size() - 1; n >= 0; n--) {
			o marker = markers.get(n);
			Point point = projection.a(marker.b());
			if (marker.isVisible() && Math.abs(point.x - x) <= reach && Math.abs(point.y - y) <= reach) {
				// the info window is not drawn: a tap on a marker whose window is open taps the window
				if (marker.isInfoWindowShown() && infoWindowListener != null) {
					infoWindowListener.a(marker);
					return;
				}
				if (markerClickListener == null || !markerClickListener.b(marker)) {
					// The window opens here even without a title; the real map opens one only for
					// a marker that has a title.
					marker.c();
					a(b_2.a(marker.b()));
				}
				return;
			}
		}
		// An open info window stays open here; the real map closes it on a tap of the map.
		if (mapClickListener != null) {
			mapClickListener.a(projection.fromScreenLocation(x, y));
		}
	}

	/** a drag of the view by dx, dy pixels moves the camera the other way */
	void drag(float dx, float dy) {
		Projection projection = f();
		Point centre = projection.a(camera.b);
		com.google.android.gms.maps.b.k target = projection.fromScreenLocation(centre.x - dx, centre.y - dy);
		move(new com.google.android.gms.maps.b.c(target, camera.c, camera.d, camera.e_2));
	}
}
