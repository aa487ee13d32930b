package de.talnolor.android.livemap;

import java.util.Hashtable;

public class TrainCategory {
	private Hashtable<String, TrackSegment> routes;
	private String name;
	private int index;
	private long length;
	
	public TrainCategory(String name, int index) {
		this.name = name;
		this.index = index;
		this.routes = new Hashtable<String, TrackSegment>();
	}
	
	public void addRoute(TrackSegment route) {
		// Routes are keyed by the serialized start location plus the end location as text, so a
		// second segment between the same two places replaces the first.
		this.routes.put(route.getFrom().getSerialized() + route.getTo(), route);
	}
	
	public void setLength(long length) {
		this.length = length;
	}
	
	public long getLength() {
		return this.length;
	}
	
	public String getName() {
		return name;
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * The category's bit in the line options mask: bit i for the category with index i.
	 */
	public long getMask() {
		return 1L << index;
	}
}
