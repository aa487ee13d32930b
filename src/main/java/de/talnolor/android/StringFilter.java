package de.talnolor.android;

/**
 * Receives the key of the stack or action chosen in the navigation (drawer, tabs, spinner).
 */
public interface StringFilter {
	/**
	 * True when this filter accepts the chosen key.
	 */
	public boolean matches(String key);
}
