package de.talnolor.main;

/**
 * Cleans texts read from result data for display.
 */
final class TextUtil {
	private TextUtil() {
	}

	/**
	 * Removes markup tags and surrounding blanks; null stays null.
	 */
	static String clean(String text) {
		if (text == null) {
			return null;
		}
		// Drops everything from "<" to the next ">", so "<b>Hi</b> " becomes "Hi".
		return text.replaceAll("<[^>]*>", "").trim();
	}
}
