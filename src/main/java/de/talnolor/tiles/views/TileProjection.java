/*
 * Converts between geographic coordinates and pixels using spherical Mercator formulas, for a
 * square world map of tileSize << zoom pixels per side. Screen conversions read the MapView's
 * current zoom, size, screen rect and center. toPixels and fromPixelsAtZoom return null while the
 * view has no width or height. The parameters named mapSize or mapPixels hold zoom levels, which
 * each method passes to mapSize().
 */
package de.talnolor.tiles.views;

import android.graphics.Point;
import android.graphics.Rect;

import de.talnolor.tiles.geo.GeoPoint;
import de.talnolor.tiles.geo.Projection;

public class TileProjection extends Projection {

	private final MapView mapView;
	private int tileSize;

	public TileProjection(MapView mapView, int tileSize) {
		this.mapView = mapView;
		this.tileSize = tileSize;
	}

	public int getZoomLevel() {
		return this.mapView.getZoomLevel();
	}

	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Shifts the tile size left by the level. For example, 256 << 3 = 2048.
	 */
	public int mapSize(int zoomLevel) {
		return this.tileSize << zoomLevel;
	}

	public Rect getVisibleRect() {
		return this.mapView.getScreenRect(null);
	}

	/**
	 * Meters per pixel: the circumference scaled by cos(latitude) and divided by the map width in
	 * pixels. At 60° latitude this is half the equator value.
	 */
	double groundResolution(double latitude, int zoomLevel) {
		latitude = clamp(latitude, MIN_LATITUDE, MAX_LATITUDE);
		return Math.cos(latitude * Math.PI / 180) * EARTH_CIRCUMFERENCE / mapSize(zoomLevel);
	}

	public GeoPoint fromPixels(float x, float y) {
		return fromPixelsAtZoom(x, y, getZoomLevel());
	}

	/**
	 * Despite its name, the third parameter is a zoom level.
	 */
	GeoPoint fromPixelsAtZoom(float x, float y, int mapSize) {
		if (mapView.getWidth() <= 0 || mapView.getHeight() <= 0) {
			return null;
		}

		Rect boundBox = this.mapView.getScreenRect(null);

		int left = boundBox.left;
		int top = boundBox.top;

		// Offset of the screen rectangle's origin within the map.
		int centerOffset = mapSize(mapSize) / 2;

		// Screen-rect coordinates are centered on the map middle; adding half the map size
		// measures them from the map's top-left corner. With a map of 512 and left -100, originX
		// is 156.
		double originX = left + centerOffset;
		double originY = top + centerOffset;

		double latitude = this.pixelYToLatitude(originY + y, mapSize);
		double longitude = this.pixelXToLongitude(originX + x, mapSize);
		return new GeoPoint(latitude, longitude);
	}

	public Point toPixels(GeoPoint geoPoint, Point result) {
		if (mapView.getWidth() <= 0 || mapView.getHeight() <= 0) {
			return null;
		}
		if (result == null) {
			result = new Point();
		}

		GeoPoint centerGeoPoint = this.mapView.getMapCenter();

		// centerX is the world pixel at the view's left edge: the center's pixel minus half the
		// view width. The same holds for centerY with the top edge.
		double centerX = longitudeToPixelX(centerGeoPoint.getLongitudeE6() / 1E6, this.getZoomLevel())
				- (mapView.getWidth() >> 1);
		double centerY = latitudeToPixelY(centerGeoPoint.getLatitudeE6() / 1E6, this.getZoomLevel())
				- (mapView.getHeight() >> 1);

		result.x = (int) (longitudeToPixelX(geoPoint.getLongitudeE6() / 1E6, this.getZoomLevel()) - centerX);
		result.y = (int) (latitudeToPixelY(geoPoint.getLatitudeE6() / 1E6, this.getZoomLevel()) - centerY);

		return result;
	}

	public Point toMapPixels(GeoPoint geoPoint, Point reuse, int mapSize) {
		if (reuse == null) {
			reuse = new Point();
		}

		reuse.x = (int) longitudeToPixelX(geoPoint.getLongitudeE6() / 1000000D, mapSize);
		reuse.y = (int) latitudeToPixelY(geoPoint.getLatitudeE6() / 1000000D, mapSize);

		// Shifts the result into center-origin coordinates, the same frame as the screen rect;
		// with a 512 map, x 300 becomes 44.
		int offset = -mapSize(mapSize) / 2;
		reuse.offset(offset, offset);

		return reuse;
	}

	/**
	 * Uses the latitude of the map center; for example, 100 m at 2 m per pixel gives 50 px.
	 */
	public float metersToPixels(float meters) {
		double latitude = mapView.getMapCenter().getLatitudeE6() / 1E6;
		double groundResolution = groundResolution(latitude, getZoomLevel());
		return meters / (float) groundResolution;
	}

	private double latitudeToPixelY(double latitude, int mapPixels) {
		// Clamping keeps sin below ±1, so the log below stays finite near the poles.
		double sinLatitude = Math.sin(clamp(latitude, MIN_LATITUDE, MAX_LATITUDE) * (Math.PI / 180));
		// The equator gives y 0.5, the vertical middle of the map.
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		return y * mapSize(mapPixels);
	}

	private double pixelYToLatitude(double pixelY, int mapPixels) {
		double y = 0.5 - (pixelY / mapSize(mapPixels));
		// Inverse of latitudeToPixelY; y is recentered so the map middle maps to latitude 0.
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}

	private double longitudeToPixelX(double longitude, int mapPixels) {
		double x = (clamp(longitude, MIN_LONGITUDE, MAX_LONGITUDE) + 180) / 360;
		return x * mapSize(mapPixels);
	}

	private double pixelXToLongitude(double pixelX, int mapPixels) {
		double x = (pixelX / mapSize(mapPixels)) - 0.5;
		// Unlike longitudeToPixelX, this does not clamp, so pixels beyond the map edge give values
		// past ±180.
		return 360 * (x);
	}

	private double clamp(double value, double minValue, double maxValue) {
		return Math.min(Math.max(value, minValue), maxValue);
	}
}
