package de.talnolor.android;

/**
 * Receives a title and text pair reported by the native code.
 */
public interface KeyValueListener {

	/**
	 * Receives one pair per call, title first, then the text.
	 */
	void onKeyValue(String title, String text);
}
