/*
 * Collects the geo points and the summed length of one route between two locations.
 */
package de.talnolor.android.livemap;

import com.google.android.maps.GeoPoint;

import de.talnolor.main.Location2;

import java.util.LinkedList;
import java.util.List;

public class TrackSegment {
	private List<GeoPoint> points;
	private long distance;
	private Location2 from, to;
	
	public TrackSegment(Location2 from, Location2 to) {
		this.points = new LinkedList<GeoPoint>();
		this.distance = 0;
		this.from = from;
		this.to = to;
	}
	
	/**
	 * The arguments come as longitude then latitude, while GeoPoint takes latitude first.
	 */
	public void addPoint(int lng, int lat) {
		this.points.add(new GeoPoint(lat, lng));
	}
	
	public void addLength(TrainCategory category) {
		this.distance += category.getLength();
	}
	
	public Location2 getFrom() {
		return from;
	}
	
	public Location2 getTo() {
		return to;
	}
}
