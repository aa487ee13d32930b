package de.talnolor.main;

import android.graphics.Color;
import android.util.Base64;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Styles;
import de.talnolor.framework.Texts;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers: splitting and joining of stored fields, byte/text conversion, clock times
 * (hours*100+minutes) and delays, and the product icons and colours configured as PROD0, PROD1, ...
 */
public final class TalnolorUtils {

	/** Trennzeichen von split(String) und join(String[]). */
	private static final String SEPARATOR = "\n";

	private TalnolorUtils() {
	}

	// ---------------------------------------------------------------- Texte

	/**
	 * Splits s at every character contained in delims; empty fields are kept. null or "" gives an
	 * empty array.
	 */
	public static String[] split(String s, String delims) {
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		Vector<String> parts = new Vector<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (delims.indexOf(s.charAt(i)) >= 0) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String[] split(String s) {
		return split(s, SEPARATOR);
	}

	public static String join(String[] parts) {
		return join(parts, SEPARATOR);
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Reads "KEY=value" lines (UTF-8, lines starting with '#' are comments) into a table. Returns
	 * null when there is no data.
	 */
	public static Hashtable parseProperties(byte[] data) {
		if (data == null) {
			return null;
		}
		Hashtable<String, String> table = new Hashtable<String, String>();
		String[] lines = split(new String(data, StandardCharsets.UTF_8), "\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (i == 0 && line.startsWith("\ufeff")) {
				line = line.substring(1);
			}
			int eq = line.indexOf('=');
			if (line.trim().startsWith("#") || eq <= 0) {
				continue;
			}
			table.put(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
		return table;
	}

	public static String longestString(String[] strings) {
		String longest = "";
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null && strings[i].length() > longest.length()) {
				longest = strings[i];
			}
		}
		return longest;
	}

	public static int compareIgnoreCase(String a, String b) {
		if (a == null || b == null) {
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		}
		return a.compareToIgnoreCase(b);
	}

	/**
	 * Zugname ohne doppelte Leerzeichen.
	 */
	public static String formatTrainName(String name) {
		return name == null ? "" : name.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Integer.MIN_VALUE when s is no number ("no value").
	 */
	public static int parseIntOrMin(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	// ---------------------------------------------------------------- Bytes

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Strict UTF-8: malformed input throws a RuntimeException, so the caller can fall back to
	 * Latin-1.
	 */
	public static String bytesToString(byte[] data) {
		return decodeUtf8Range(data, 0, data.length);
	}

	public static String decodeUtf8Range(byte[] data, int offset, int length) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data, offset, length)).toString();
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("no UTF-8 data", e);
		}
	}

	public static String bytesToLatin1(byte[] data) {
		return data == null ? null : bytesToLatin1(data, 0, data.length);
	}

	public static String bytesToLatin1(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static byte[] copyRange(byte[] data, int from, int to) {
		byte[] result = new byte[to - from];
		System.arraycopy(data, from, result, 0, to - from);
		return result;
	}

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	// ---------------------------------------------------------------- Zeiten (hhmm)

	private static int toMinutes(int hhmm) {
		return hhmm / 100 * 60 + hhmm % 100;
	}

	/**
	 * Minutes from planned to rt (both hhmm); a difference of more than half a day counts across
	 * midnight, e.g. rt 0005, planned 2355 gives 10.
	 */
	public static int minutesDifference(int rt, int planned) {
		int diff = toMinutes(rt) - toMinutes(planned);
		while (diff > 720) {
			diff -= 1440;
		}
		while (diff < -720) {
			diff += 1440;
		}
		return diff;
	}

	public static int identity(int value) {
		return value;
	}

	/**
	 * hhmm plus minutes, as hhmm; hours past 24 are kept (2530 is 01:30 of the next day).
	 * Integer.MIN_VALUE, no real-time value, adds nothing.
	 */
	public static int addMinutes(int hhmm, int minutes) {
		int m = toMinutes(hhmm) + (minutes == Integer.MIN_VALUE ? 0 : minutes);
		if (m < 0) {
			m += 1440;
		}
		return m / 60 * 100 + m % 60;
	}

	/**
	 * Realtime offset text such as "+5"; an approximate (marked) delay is prefixed with "ca. ". With
	 * template set, the widest such text is returned, used to size the column.
	 */
	public static String formatTimeOffset(int hhmm, int delay, boolean template, boolean marked) {
		String prefix = marked ? "ca. " : "";
		if (template) {
			return prefix + "+00";
		}
		if (delay == Integer.MIN_VALUE) {
			return "";
		}
		return prefix + (delay < 0 ? "-" : "+") + Math.abs(delay);
	}

	/**
	 * Text colour for a delay in minutes.
	 */
	public static int delayState(int delay) {
		return delayStateFor(delay, true);
	}

	/**
	 * One of Styles.DELAY_NONE (on time), DELAY_LOW (up to 4 minutes late) and DELAY_HIGH;
	 * the default text colour without realtime data.
	 */
	public static int delayStateFor(int delay, boolean realtime) {
		if (!realtime || delay == Integer.MIN_VALUE) {
			return Styles.DEFAULT_TEXT;
		}
		if (delay <= 0) {
			return Styles.DELAY_NONE;
		}
		return delay < 5 ? Styles.DELAY_LOW : Styles.DELAY_HIGH;
	}

	// ---------------------------------------------------------------- Produkte

	/**
	 * Index i of the configured product PROD&lt;i&gt; ("&lt;L|V&gt;:&lt;bits&gt;:&lt;text key&gt;[:&lt;colour&gt;]", bits
	 * least significant first) whose class bits match the section's product class, or -1.
	 */
	private static int productIndex(AppContext context, JourneySections section, int index) {
		long mask;
		try {
			// a section without a product (a walk) has no class, or none to read
			mask = Long.parseLong(section.getNote(index).trim());
		} catch (Exception e) {
			return -1;
		}
		TalnolorConfig config = context.getController();
		for (int i = 0; config.hasKey("PROD" + i); i++) {
			String[] parms = split(config.getConfig("PROD" + i), ":");
			if (parms.length > 1
					&& (Long.parseLong(new StringBuffer(parms[1].trim()).reverse().toString(), 2) & mask) != 0) {
				return i;
			}
		}
		return -1;
	}

	public static String productKey(AppContext context, JourneySections section, int index) {
		int i = productIndex(context, section, index);
		return i < 0 ? "UNKNOWN" : "PROD" + i;
	}

	/**
	 * Sort key of the section's product: its position in the configuration, unknown products last.
	 */
	public static int productPriority(AppContext context, JourneySections section, int index) {
		int i = productIndex(context, section, index);
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	public static String productClassName(AppContext context, JourneySections section, int index) {
		int i = productIndex(context, section, index);
		if (i < 0) {
			return "";
		}
		String[] parms = split(context.getController().getConfig("PROD" + i), ":");
		return parms.length > 2 ? Texts.getText(parms[2]) : "";
	}

	public static CachedImage productImage(AppContext context, JourneySections section, int index) {
		return productImage(context, section, index, false);
	}

	public static CachedImage productImage(AppContext context, JourneySections section, int index, boolean useIndex) {
		return new CachedImage(context, "haf_products", productKey(context, section, index), useIndex);
	}

	public static CachedImage defaultProductImage(AppContext context) {
		return new CachedImage(context, "haf_products", "UNKNOWN");
	}

	public static int defaultProductColor(AppContext context) {
		return context.getContext().getResources().getColor(R.color.haf_perl_default);
	}

	/**
	 * Colour of a configured product ("PROD&lt;i&gt;"), from the fourth field of its entry.
	 */
	public static int productColor(AppContext context, String productName) {
		String conf = productName == null ? null : context.getController().getConfig(productName);
		String[] parms = split(conf, ":");
		Integer color = parms.length > 3 ? parseColor(parms[3]) : null;
		return color != null ? color.intValue() : defaultProductColor(context);
	}

	/**
	 * Line colour of the section, else the colour of its product.
	 */
	public static int productColorOf(AppContext context, JourneySections section, int index) {
		Integer color;
		try {
			color = parseColor(section.getColor(index));
		} catch (RuntimeException e) {
			// a departure row keeps line colours only for its attached records
			color = null;
		}
		return color != null ? color.intValue() : productColor(context, productKey(context, section, index));
	}

	private static Integer parseColor(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		try {
			return Integer.valueOf(Color.parseColor(s.trim().startsWith("#") ? s.trim() : "#" + s.trim()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * True when the section has no line name to show.
	 */
	public static boolean hasNoText(AppContext context, JourneySections section, int index) {
		String name = section.getCompactName(index);
		return name == null || name.trim().length() == 0;
	}

	public static CachedImage createMatchIcon(AppContext context, MenuItemData data, int index) {
		return productImage(context, data, index);
	}

	// ---------------------------------------------------------------- Orte und Bewertungen

	/**
	 * Map icon of a location by its type: 1 station, 2 address, 3 point of interest.
	 */
	public static CachedImage stationImage(AppContext context, Location2 location) {
		int type = location.getType();
		return new CachedImage(context, "haf_map", type == 1 ? "STATION" : type == 2 ? "ADDRESS" : type == 3 ? "POI" : "UNKNOWN");
	}

	/**
	 * Icon of a transfer rating 1..5.
	 */
	public static CachedImage ratingImage(AppContext context, int rating, boolean useIndex) {
		return new CachedImage(context, "haf_rating", String.valueOf(rating), useIndex);
	}

	/**
	 * Icons of the transfer rating in the low bits of a connection, null when it has none (1..5).
	 */
	public static CachedImage[] sotChangeImages(AppContext context, int rating, boolean useIndex) {
		if (rating < 1 || rating > 5) {
			return null;
		}
		return new CachedImage[] { ratingImage(context, rating, useIndex) };
	}
}
