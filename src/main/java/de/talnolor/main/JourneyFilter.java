package de.talnolor.main;

/**
 * Product and attribute filter of an offline journey search. A new filter restricts nothing.
 */
public class JourneyFilter {
	/**
	 * No fields, so every filter is alike and restricts nothing.
	 */
	public JourneyFilter() {
	}
}
