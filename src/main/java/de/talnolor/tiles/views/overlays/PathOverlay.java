/*
 * Parses the JSON once into GeoPoints. On each draw it projects every point to map pixels of the
 * current zoom level and joins them in one red stroked Path on the overlay canvas.
 */
package de.talnolor.tiles.views.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import de.talnolor.tiles.geo.GeoPoint;
import de.talnolor.tiles.views.MapView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A footpath drawn as a line over the map. The JSON is {"path":[{"x":lonE6,"y":latE6},...]}.
 */
public class PathOverlay extends Overlay {

	private final GeoPoint[] points;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PathOverlay(String json) throws JSONException {
		JSONArray path = new JSONObject(json).getJSONArray("path");
		points = new GeoPoint[path.length()];
		for (int i = 0; i < points.length; i++) {
			JSONObject point = path.getJSONObject(i);
			// The JSON's y is the latitude and x the longitude, both in micro-degrees, which
			// matches the order of the int constructor.
			points[i] = new GeoPoint(point.getInt("y"), point.getInt("x"));
		}
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		Path line = new Path();
		Point pixel = new Point();
		for (int i = 0; i < points.length; i++) {
			// Projected again on every draw because map pixels depend on the zoom level; the
			// return value is ignored, so toMapPixels must fill the Point passed in.
			mapView.getProjection().toMapPixels(points[i], pixel, mapView.getZoomLevel());
			if (i == 0)
				line.moveTo(pixel.x, pixel.y);
			else
				line.lineTo(pixel.x, pixel.y);
		}
		// An empty path array leaves the Path empty, so nothing is drawn.
		canvas.drawPath(line, paint);
	}
}
