/*
 * Orders by descending priority(), then ascending hits (earlier match first), then name ignoring
 * case; with equal priority, an item with hits 0 comes before one with hits 5.
 */
package de.talnolor.android;

import java.util.Comparator;

class ResultComparator implements Comparator {
	final LocationResultAdapter owner;

	ResultComparator(LocationResultAdapter owner) {
		this.owner = owner;
	}

	public int compare(Object left, Object right) {
		return compareItems((LocationItem) left, (LocationItem) right);
	}

	public int compareItems(LocationItem item1, LocationItem item2) {
		int result = (item2.priority() - item1.priority());
		if (result == 0)
			result = item1.hits - item2.hits;
		if (result == 0)
			result = item1.name.compareToIgnoreCase(item2.name);
		return result;
	}
}
