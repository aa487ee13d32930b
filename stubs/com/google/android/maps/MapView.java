/*
 * Stands in for Google Maps API v1's MapView (com.google.android.maps). The app only asks whether a
 * view is one; nothing builds one, since the v1 map is not available.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {

	public MapView(Context context) {
		super(context);
	}
}
