package de.talnolor.tiles.geo;

/**
 * A point on the earth in micro-degrees, with great-circle distance and bearing.
 */
public class GeoPoint {

	/** Equatorial radius of the earth in metres (WGS84). */
	public static final double EARTH_RADIUS = 6378137;

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public GeoPoint(double latitude, double longitude) {
		// Rounds to the nearest micro-degree, e.g. 52.5200004 becomes 52520000.
		this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	/**
	 * @return the great-circle distance to the other point in metres
	 */
	public int distanceTo(GeoPoint other) {
		double lat1 = Math.toRadians(latitudeE6 / 1E6);
		double lat2 = Math.toRadians(other.latitudeE6 / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((other.longitudeE6 - longitudeE6) / 1E6);
		// Haversine term a lies in 0..1; 0 for equal points.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Angle times radius in whole metres; one degree along the equator gives about 111319.
		return (int) Math.round(EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/**
	 * @return the initial bearing towards the other point in degrees, 0 = north, clockwise
	 */
	public double bearingTo(GeoPoint other) {
		double lat1 = Math.toRadians(latitudeE6 / 1E6);
		double lat2 = Math.toRadians(other.latitudeE6 / 1E6);
		double dLon = Math.toRadians((other.longitudeE6 - longitudeE6) / 1E6);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		// atan2 yields -180..180; adding 360 and taking the remainder maps it to 0..360, e.g. -90
		// becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * @return the point reached by going the distance in metres along the bearing in degrees
	 */
	public GeoPoint destinationPoint(double distance, float bearing) {
		// Distance as an angle in radians on the sphere.
		double d = distance / EARTH_RADIUS;
		double b = Math.toRadians(bearing);
		double lat1 = Math.toRadians(latitudeE6 / 1E6);
		double lon1 = Math.toRadians(longitudeE6 / 1E6);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
		// lon2 is not wrapped, so crossing 180 degrees can give a longitude beyond that.
		double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}
}
