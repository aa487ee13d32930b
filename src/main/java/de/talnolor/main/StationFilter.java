package de.talnolor.main;

import de.talnolor.framework.AppContext;

import java.util.Hashtable;

/**
 * A set of station ids; a section between two of them is not shown as reachable.
 */
public final class StationFilter {
	private static StationFilter instance;
	/**
	 * Only the keys are read; contains looks up the boxed station id.
	 */
	private final Hashtable<Integer, Integer> stations = new Hashtable<Integer, Integer>();

	private StationFilter() {
	}

	/**
	 * Returns the filter, or null while no station is filtered.
	 */
	public static synchronized StationFilter getInstance(AppContext context) {
		return instance;
	}

	public boolean contains(int stationId) {
		return stations.containsKey(stationId);
	}
}
