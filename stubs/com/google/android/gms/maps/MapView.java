/*
 * Stands in for Google Maps API v2's MapView (com.google.android.gms.maps), under the obfuscated method
 * names the app calls: a view with a plain background that holds one stand-in map (see c), turns taps
 * and drags into the map's clicks and camera moves, and has nothing to do in its lifecycle calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final c map = new c(this);
	private float lastX;
	private float lastY;
	private boolean dragging;

	/**
	 * The options are ignored here; the library applies them to the new map.
	 */
	public MapView(Context context, n options) {
		super(context);
		setBackgroundColor(0xFFE9E5DC);
	}

	/** getMap */
	public c a() {
		return map;
	}

	/** onCreate */
	public void a(Bundle savedInstanceState) {
	}

	/** onSaveInstanceState */
	public void b(Bundle outState) {
	}

	/** onResume */
	public void b() {
	}

	/** onPause */
	public void c() {
	}

	/** onDestroy */
	public void d() {
	}

	/** onLowMemory */
	public void e() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - lastX;
				float dy = event.getY() - lastY;
				if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					dragging = true;
					map.drag(dx, dy);
					lastX = event.getX();
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					map.tap(event.getX(), event.getY());
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
