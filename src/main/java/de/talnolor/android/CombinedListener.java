package de.talnolor.android;

/**
 * Receives the date and the time picked in the combined date/time picker; the flag tells whether
 * the pick was confirmed.
 */
public interface CombinedListener {
	/**
	 * The date part of the pick.
	 */
	public void onPositionChanged(boolean state, int day, int month, int year);

	/**
	 * The time part of the pick, as hour and minutes.
	 */
	public void onStateChanged(boolean state, int hour, int minutes);
}
