package de.talnolor.framework;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Text colours and sizes shared by the list builders. The colours are ARGB values for
 * setTextColor; the sizes (in sp) follow the font size chosen in the settings once
 * applyStyles has run.
 */
public final class Styles {

	// Textfarben
	public static final int DEFAULT_TEXT = Color.BLACK;
	/**
	 * All three stay the default text colour.
	 */
	public static final int COLOR_NORMAL = DEFAULT_TEXT, PLAIN = DEFAULT_TEXT, COLOR_ACTIVE = DEFAULT_TEXT;
	public static final int COLOR_LABEL = Color.DKGRAY;
	public static final int COLOR_SUMMARY = Color.DKGRAY;
	public static final int COLOR_ENDPOINT = Color.BLACK;
	public static final int COLOR_INACTIVE = Color.GRAY;
	public static final int DISTANCE = Color.GRAY;
	public static final int DATE_TEXT_COLOR = Color.GRAY;
	/**
	 * Full alpha (0xFF) in front, so the colour is opaque for setTextColor.
	 */
	public static final int COLOR_SELECTED = 0xFF0060A0;
	public static final int HIGHLIGHT = COLOR_SELECTED;
	public static final int CANCELLED = 0xFFD00000;
	public static final int CHANGED = 0xFFD00000;
	public static final int BACKGROUND_COLOR = Color.WHITE;
	public static final int FOOTPATH_BACKGROUND = 0xFFF0F0F0;

	// Verspätungsfarben (Ergebnis von TalnolorUtils.delayStateFor)
	public static final int DELAY_NONE = 0xFF008000;
	/**
	 * Shown for delays of 1 to 4 minutes, DELAY_HIGH from 5 on.
	 */
	public static final int DELAY_LOW = 0xFFE08000;
	public static final int DELAY_HIGH = 0xFFD00000;

	public static final int HEADER_FONT = Typeface.BOLD;

	// Texte der Einträge zur Kartenanzeige und zur Online-Suche
	public static final int MAP_ENTRY = 1;
	public static final int ONLINE_ENTRY = 2;

	// Textgrößen in sp
	public static int SIZE_DEFAULT = 16;
	public static int SIZE_LABEL = 14;
	public static int DEFAULT_SECONDARY = 14;

	private Styles() {
	}

	/**
	 * Übernimmt die in den Einstellungen gewählte Schriftgröße (ListItem.loadFontSettings).
	 */
	public static void applyStyles(AppContext context) {
		float scale = ListItem.getFontScale();
		// A scale of 0 or less keeps the defaults of 16 and 14.
		if (scale > 0) {
			SIZE_DEFAULT = Math.round(scale);
			// Secondary texts get 7/8 of the main size: scale 16 gives 16 and 14, scale 20 gives
			// 20 and 18 (17.5 rounded).
			SIZE_LABEL = DEFAULT_SECONDARY = Math.round(scale * 0.875f);
		}
	}
}
