package de.talnolor.tiles.geo;

/**
 * Base of the map projections: the limits of the spherical Mercator projection and the size of
 * the earth.
 */
public abstract class Projection {

	/**
	 * Limits where the spherical Mercator map becomes square, symmetric north and south.
	 */
	public static final double MIN_LATITUDE = -85.05112878;
	public static final double MAX_LATITUDE = 85.05112878;
	public static final double MIN_LONGITUDE = -180;
	public static final double MAX_LONGITUDE = 180;
	/** Circumference of the earth at the equator in metres (WGS84). */
	public static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * GeoPoint.EARTH_RADIUS;
}
