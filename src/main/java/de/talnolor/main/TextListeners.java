package de.talnolor.main;

/**
 * Tells the app that the language texts were reloaded.
 */
final class TextListeners {
	/**
	 * No instances; only the static hook is used.
	 */
	private TextListeners() {
	}

	/**
	 * Nothing keeps texts of its own: Texts.saveTexts has reloaded the table, and the settings
	 * screen restarts the app next, which builds every screen with the new texts.
	 */
	static void notifyChanged() {
	}
}
