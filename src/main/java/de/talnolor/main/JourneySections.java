package de.talnolor.main;

import de.talnolor.framework.Texts;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Presentation layer for one Connection in a list of connections
 * or (current) section of a connection's details view.
 * Provides access to low-level connection data where attributes are
 * determined by subclasses; intermediate stops, paths, spans and times
 * are cached here.
 */
public abstract class JourneySections {
	// internal cache for intermediate stops of the path leaving stop with given index
	private Vector[] stops;
	// internal cache for paths entered at stop with given index
	private Vector[] paths;
	// internal cache for spans on path entered at stop with given index
	private Vector[] spans;
	// start and end of the spans for stop with given index
	private int[][] spanBounds;
	// temporary store for numeric arrival times at stop with given index
	private int[] arrTimes;
	// temporary store for numeric departure times at stop with given index
	private int[] depTimes;
	// day offset at the time "stops" and "paths" were cached
	private int stateMark;
	// offset in days from base date
	protected int dayOffset = 0;

	// optional attributes (default getters return standard values)

	/**
	 * Returns day offset from base date
	 */
	public int getDayOffset() {
		return dayOffset;
	}

	/**
	 * Sets day offset
	 */
	public void setDayOffset(int newDayOffset) {
		this.dayOffset = newDayOffset;
	}

	/**
	 * Returns time for stop with given index, falling back to
	 * getTimeValue if getTimeMinutes is negative
	 */
	public int getPlannedTime(int stopIndex) {
		int time = getTimeMinutes(stopIndex);
		return time < 0? getTimeValue(stopIndex) : time;
	}

	/**
	 * Returns special note information for current journey indicated by specified stop index
	 */
	public String getNote(int stopIndex) {
		return null;
	}

	/**
	 * Returns displayed (i.e. "pretty") stop name
	 */
	public String getDisplayName(int stopIndex) {
		return getCompactName(stopIndex);
	}

	/**
	 * Returns platform information for stop with given index
	 * or "---" if no such information is available
	 */
	public String getPlatform(int stopIndex) {
		return "---";
	}

	/**
	 * Returns additional time for this stop
	 */
	public int getAddedTime(int stopIndex) {
		return 0;
	}

	/**
	 * Returns the counterpart of getAddedTime at the arrival of this stop
	 */
	public int getArrivalAddedTime(int stopIndex) {
		return getSurcharge(stopIndex);
	}

	/**
	 * Returns the operator text of this stop or "null"
	 */
	public String getOperator(int stopIndex) {
		return null;
	}

	/**
	 * Returns the priority level of the message at this index ("0", "1", "2") or "null"
	 */
	public String getPriorityLevel(int index) {
		return null;
	}

	/**
	 * Returns a second header line for this part, such as a name change, or "null"
	 */
	public String getHeader2(int index) {
		return null;
	}

	/**
	 * Returns extra information for this part or "null"
	 */
	public String getExtraInfo(int index) {
		return null;
	}

	/**
	 * Notes that the remark at this index was shown; the sections keep no such state.
	 */
	public void markRemarkShown(int index) {
	}

	/**
	 * Returns "true" if this journey exists only in the offline data, so it has no details online
	 */
	public boolean isOfflineOnly() {
		return false;
	}

	/**
	 * Returns surcharge of this stop
	 */
	public int getSurcharge(int stopIndex) {
		return 0;
	}

	/**
	 * Returns a context-free, searchable stop name.
	 */
	protected String toPlainName(String stopName) {
		// Rules in order: text after the first '#' wins (empty if '#' is last); otherwise a name
		// with a space loses its last word; otherwise only the leading letter run is kept.
		// Trimming first ensures a trailing blank never counts as the word gap.
		stopName = stopName.trim();
		int pos = stopName.indexOf('#');
		if (pos >= 0) {
			return stopName.substring(1 + pos);
		}
		else if (stopName.indexOf(' ') >= 0) {
			// drops the last word
			return dropLastWord(stopName);
		} else {
			// keeps the leading letter-like characters
			return leadingLetters(stopName);
		}
	}

	/**
	 * {@link #toPlainName(String)} helper method
	 */
	private String dropLastWord(String text) {
		// Only reached when a space exists after trimming, so lastIndexOf is always positive and
		// the result is never empty.
		return text.substring(0, text.lastIndexOf(' '));
	}

	/**
	 * {@link #toPlainName(String)} helper method
	 */
	private String leadingLetters(String text) {
		// Stays 0 when the first character is not letter-like, so "12abc" yields "".
		int wordEnd = 0;
		for (int i=0; i<text.length(); i++) {
			char c = Character.toLowerCase(text.charAt(i));
			// Compares in lower case so both cases pass; characters above 0xC0 (not 0xC0 itself)
			// are accepted to keep accented letters.
			if (c >= 'a' && c <= 'z' ||
			    c == '-' ||
			    c > 0xC0) {
				wordEnd = i + 1;
			}
			else {
				break;
			}
		}
		return text.substring(0, wordEnd);
	}

	/**
	 * Formats short name portion of given stop name.
	 */
	public static String formatShortName(String stopName) {
		// Only the part before the first '#' is kept.
		int pos = stopName.indexOf('#');
		if (pos != -1)
			stopName = stopName.substring(0, pos);
		// Pads to at least 8 characters but never truncates, e.g. "Abc#x" becomes "Abc" plus five
		// spaces and a ten-letter name stays ten letters.
		StringBuffer buffer = new StringBuffer(stopName);
		while (buffer.length() < 8) {
			buffer.append(" ");
		}
		return buffer.toString();
	}

	/**
	 * Returns pretty (i.e. concatenated) version of this stop's name
	 */
	public String getCompactName(int stopIndex) {
		// Works on the full departure text, not the plain stop name.
		String name = getDeparture(stopIndex);
		StringBuffer buffer = new StringBuffer(name);
		int pos = -1;
		// Deletes one blank per pass until no double blank remains, so "A   B" becomes "A B"; the
		// final trim removes a single leading or trailing blank.
		while ((pos = buffer.toString().indexOf("  ")) != -1) {
			buffer.deleteCharAt(pos);
		}
		return buffer.toString().trim();
	}

	/**
	 * Returns detail information for path leaving stop with given index.
	 */
	public String getDetailText(int stopIndex) {
		String detail;
		switch (getType2(stopIndex)) {
			case 2:
				detail = getCompactName(stopIndex);
				break;
			case 1:
				detail = (getMode(stopIndex) == 0 || getMode(stopIndex) == 1) ?
						 Texts.getText("DET_FUSSWEG") :
						 Texts.getText("DET_FAHRWEG");
				break;
			default:
				detail = Texts.getText("DET_UEBERG");
				break;
		}
		// A negative value means no duration is appended; 0 still appends "0" with the plural unit
		// text, and only exactly 1 uses the singular text.
		int minutes = getTrackNumber(stopIndex);
		return minutes>=0? detail + " " + minutes + " " + Texts.getText(minutes==1? "DET_1MIN" : "DET_MIN") : detail;
	}

	/**
	 * Returns count information for this connection or "0"
	 */
	public int getCountInfo() {
		return 0;
	}

	// method stubs (default getters return static values)

	/**
	 * Returns "true" if no journey is available in this container
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Returns integer associated with this journey
	 * (e.g. position in a journey list)
	 */
	public int getIndex() {
		return -1;
	}

	/**
	 * Returns kind of this connection or "0" if no such information is available
	 */
	public int getKind() {
		return 0;
	}

	/**
	 * Returns main connection label or "---" if no label is available
	 */
	public String getLabelText() {
		return "---";
	}

	/**
	 * Retrieves the text for stop with given index on
	 * given journey view or "---" if none is available.
	 */
	public String getTextFor(int stopIndex, boolean useDepartureTime) {
		return "---";
	}

	/**
	 * Returns "true" if the text for the given stop differs from its
	 * reference value (description if flag is set, platform otherwise).
	 */
	public boolean isChanged(int stopIndex, boolean useArrival) {
		// The flag is passed on as getTextFor's second argument and also picks the comparison
		// source: description when set, platform otherwise.
		String planned = getTextFor(stopIndex, useArrival);
		// "---" on either side means no data, which is reported as unchanged rather than changed.
		if (planned.equals("---")) return false;
		String effective = useArrival ? getDescriptionAt(stopIndex) :
				getPlatform(stopIndex);
		if (effective.equals("---")) return false;
		// Surrounding blanks are ignored so padded texts still compare equal.
		return !planned.trim().equals(effective.trim());
	}

	/**
	 * Returns calculated weight of connection.
	 */
	public int getWeight(int columnIndex) {
		return 0;
	}

	/**
	 * Returns the cost of this action
	 */
	public int getCost(int stopIndex, boolean getTotal) {
		return 0;
	}

	// cached member access

	/**
	 * Initializes internal structures for adding new stops to this journey.
	 */
	public void setStopVectors(Vector stops, Vector paths, int pathIndex) {
		// Arrays are sized from getSize() on the first call only; a later size change is not
		// reflected and larger indexes would overflow. The day offset is captured here so hasStops
		// can detect stale data.
		if (this.stops == null) {
			stateMark = getDayOffset();
			this.stops = new Vector[getSize()];
			this.paths = new Vector[getSize()];
		}
		this.stops[pathIndex] = stops;
		this.paths[pathIndex] = paths;
	}

	/**
	 * Returns path vector for path relative to requested stop on
	 * current journey view.
	 */
	public Vector getPaths(int stopIndex) {
		// Null both before any setStopVectors call and after reset.
		return paths == null? null : paths[stopIndex];
	}

	/**
	 * Returns cached span vector for stop with given index.
	 */
	public Vector getSpanList(int stopIndex, boolean targeted) {
		return spans == null? null : spans[stopIndex];
	}

	/**
	 * Returns beginning of span relative to stop with given index
	 */
	public int getSpanStart(int stopIndex) {
		// Once setSpans has run, unset entries hold {0, 0}, so this returns 0 rather than -1 for
		// them.
		return spanBounds == null || spanBounds[stopIndex] == null? -1 : spanBounds[stopIndex][0];
	}

	/**
	 * Returns end of span relative to stop with given index
	 */
	public int getSpanEnd(int stopIndex) {
		return spanBounds == null || spanBounds[stopIndex] == null? -1 : spanBounds[stopIndex][1];
	}

	/**
	 * Initializes internal structures for adding new spans to this journey.
	 * The last element of the given vector holds the span bounds.
	 */
	public void setSpans(Vector<int[]> bounds, int pathIndex) {
		// reset() does not clear spans or spanBounds; they survive a day offset change.
		if (spans == null) {
			spans = new Vector[getSize()];
		}
		if (spanBounds == null) {
			// Allocates a zeroed pair for every index, which is what makes unset bounds read as 0.
			spanBounds = new int[getSize()][2];
		}
		// A null vector leaves the entry for this index untouched.
		if (bounds != null) {
			// Removes the bounds element from the caller's vector, so the stored span list holds
			// only spans and the caller's vector is shortened. An empty vector would throw here.
			spanBounds[pathIndex] = bounds.remove(bounds.size() - 1);
			spans[pathIndex] = bounds;
		}
	}

	/**
	 * Sets arrival time for stop with given index
	 */
	public void setArrTime(int minutes, int stopIndex) {
		// Lazily sized from getSize() at the first call; reset discards it.
		if (arrTimes == null) arrTimes = new int[getSize()];
		arrTimes[stopIndex] = minutes;
	}

	/**
	 * Returns arrival time for stop with given index
	 */
	public int getArrTime(int stopIndex) {
		// A type 2 entry without cached stops reports -1. hasStops may call reset as a side
		// effect, wiping all cached times; without stored times the result is 0.
		return getType2(stopIndex) == 2 &&
		       !hasStops(stopIndex) ? -1 : arrTimes == null ? 0 : arrTimes[stopIndex];
	}

	/**
	 * Sets departure time for stop with given index
	 */
	public void setDepTime(int minutes, int stopIndex) {
		if (depTimes == null) depTimes = new int[getSize()];
		depTimes[stopIndex] = minutes;
	}

	/**
	 * Returns departure time for stop with given index
	 */
	public int getDepTime(int stopIndex) {
		// Without stored departure times the last intermediate stop index is used, e.g. 5 cached
		// stops give 4; with no stops either it is 0. As with arrivals, type 2 entries lacking
		// stops give -1.
		return getType2(stopIndex) == 2 &&
		       !hasStops(stopIndex) ? -1 : depTimes == null ?
		       stops != null && stops[stopIndex] != null ? stops[stopIndex].size() - 1 : 0 :
		       depTimes[stopIndex];
	}

	/**
	 * Returns vector of intermediate stops if connection is complete
	 * or "null" otherwise
	 */
	public Vector getStops(int stopIndex) {
		return stops == null? null : stops[stopIndex];
	}

	/**
	 * Returns "true" if this connection has already been "filled"
	 */
	public boolean isComplete() {
		// False when nothing was cached; otherwise every type 2 entry needs a non-empty stop list.
		// hasStops can reset the caches mid-loop when the day offset has changed.
		boolean complete = false;
		if (stops != null) {
			for (int i=0; i<stops.length; i++) {
				if (getType2(i) == 2 && !hasStops(i)) return complete;
			}
			complete = true;
		}
		return complete;
	}

	/**
	 * Returns "true" if this stop has previously recorded intermediate stops
	 * or "false" otherwise; outdated caches are discarded
	 */
	public boolean hasStops(int stopIndex) {
		boolean full = false;
		// A changed day offset makes every cached entry invalid, so the caches are dropped and
		// false is returned even if the entry had stops.
		if (stateMark != getDayOffset()) {
			// current stops are outdated, discard
			reset();
		} else if (stops != null) {
			// An empty vector counts the same as no vector.
			full = stops[stopIndex] != null && stops[stopIndex].size() != 0;
		}
		return full;
	}


	/**
	 * Discards cached stops, paths and times
	 */
	public void reset() {
		paths = null;
		stops = null;
		arrTimes = null;
		depTimes = null;
		// -1 never equals an actual day offset unless the offset itself is -1, so later hasStops
		// calls keep reporting no stops until setStopVectors caches new ones.
		stateMark = -1;
	}

	// compact data access (default getters return standard values)

	/**
	 * Returns optional number of minutes shown in the detail text for the
	 * path leaving the stop with given index or "-1"
	 */
	public int getTrackNumber(int stopIndex) {
		return -1;
	}

	/**
	 * Returns a numeric ID associated with this connection
	 */
	public int getTripId() {
		return -1;
	}

	/**
	 * Returns the line name for the path leaving stop with given index.
	 */
	public String getLineName(int stopIndex) {
		return null;
	}

	/**
	 * Returns the final destination of the train.
	 */
	public String getDirection(int stopIndex) {
		return null;
	}

	/**
	 * Returns additional remark relative to train, if available.
	 */
	public String getRemark(int stopIndex) {
		return null;
	}

	/**
	 * Returns color for stop with given index
	 */
	public String getColor(int stopIndex) {
		return null;
	}

	/**
	 * Returns additional text for stop with given index
	 */
	public String getExtraText(int stopIndex) {
		return null;
	}

	/**
	 * Returns a table holding additional path information
	 */
	public String[][] getDetailTable(int stopIndex) {
		return (String[][])null;
	}

	/**
	 * Returns one or more characters representing the extra symbol to add after the transport type
	 */
	public String getSymbol(int stopIndex) {
		return "";
	}

	/**
	 * Returns "true" if the service is deactivated
	 */
	public boolean isCancelled(int stopIndex) {
		return false;
	}

	/**
	 * Returns first and last index of a segment that is not of type 1
	 * or "null" if there is none
	 */
	public int[] getRideBounds() {
		// Skips leading and trailing type 1 segments, e.g. types [1, 2, 2, 1] give {1, 2}; all
		// type 1 or size 0 gives null.
		int start = 0;
		for (; start<getSize(); start++) {
			if (getType2(start) != 1)
				break;
		}
		if (start >= getSize()) start = -1;
		int finish = getSize() - 1;
		for (; finish>=0; finish--) {
			if (getType2(finish) != 1)
				break;
		}
		if (finish < 0) finish = -1;
		return start==-1 || finish==-1? null : new int[] { start, finish };
	}

	/**
	 * Returns array holding stops for drawing map trajectory fragments
	 */
	public int[] getPath(int stopIndex) {
		return null;
	}

	/**
	 * Returns priority value
	 */
	public int getPriority(int index) {
		return 0;
	}

	/**
	 * Returns a range for this journey or "null"
	 */
	public int[] getRange(int stopIndex) {
		return null;
	}

	/**
	 * Returns additional journey category
	 */
	public int getCategory(int stopIndex) {
		return 0;
	}

	/**
	 * Returns unique, canonical signature of this journey.
	 */
	public String getSignature() {
		return computeSignature(0);
	}

	/**
	 * Helper for internal signature calculation that observes a mask of not-to-be-used
	 * fields. Bit 1 ignores the day offset while bit 2 ignores the stop names.
	 */
	public String computeSignature(int ignoreMask) {
		// Only type 2 entries contribute; a journey with none gives "00000000_3".
		long signature = 0;
		for (int i=0; i < getSize(); i++) {
			if (getType2(i) == 2) {
				int offset = dayOffset;
				if ((ignoreMask & 1) == 1) {
					offset = 0;
				}
				// hhmm is turned into minutes, e.g. 1435 becomes 14 * 60 + 35 = 875, and the day
				// offset adds 1440 per day so equal times on different days differ.
				int arrTime = getTimeMinutes(i);
				long mixed = signature + (arrTime % 100 + arrTime / 100 * 60 + offset*1440);
				int depTime = getTimeValue(i);
				// swaps the 16-bit halves and adds the departure minutes
				mixed = ((mixed & 0xffffL) << 16) + ((0xffff0000L & mixed) >> 16) +
						(offset*1440 + (depTime % 100 + depTime / 100 * 60));
				// Reorders the bytes of the mixed value and adds the added time and surcharge, so
				// changing either changes the signature.
				signature = ((mixed & 0xffL) << 8) + (((0xff000000L & mixed) >> 8) + ((0xff0000L & mixed) << 8) +
						((0xff00L & mixed) >> 8)) + getAddedTime(i) + getSurcharge(i);
				// makes station names optional
				if ((ignoreMask & 2) == 0) {
					String stop = getDisplayName(i);
					// Blanks are skipped and each further character is weighted by its position
					// among non-blank characters, so "A B" and "AB" hash alike while character
					// order still matters.
					int weight = 1;
					for (int j=0; j < stop.length(); j++) {
						if (stop.charAt(j) != ' ') {
							signature += stop.charAt(j) * weight;
							weight++;
						}
					}
				}
			}
		}
		// Only the low 32 bits are kept, printed as 8 upper-case hex digits padded with zeros,
		// e.g. 0x1A2B gives "00001A2B_3".
		String hex = Integer.toHexString((int) (signature & 0xffffffffL));
		hex = "00000000".substring(0, 8-hex.length()) + hex;
		return hex.toUpperCase() + "_3";
	}

	/**
	 * Returns string describing current journey or "null"
	 */
	public String getStatus(int stopIndex) {
		return null;
	}

	/**
	 * Returns true if the given stop is definitely reachable in time
	 */
	public boolean isReachable(int journeyIndex) {
		return false;
	}

	/**
	 * Returns the printable alias for stop with given index,
	 * if available; otherwise "null" is returned
	 */
	public String getAlias(int stopIndex) {
		return null;
	}

	/**
	 * Returns the target text for stop with given index or "null"
	 */
	public String getTarget(int stopIndex) {
		return null;
	}

	/**
	 * Returns the source text for stop with given index or "null"
	 */
	public String getSource(int stopIndex) {
		return null;
	}

	/**
	 * Returns computed order value for given index
	 */
	public int getOrder(int index) {
		return 0;
	}

	/**
	 * Returns the part of the full stop name that follows the plain stop name
	 */
	public String getSuffix(int stopIndex) {
		// Assumes the departure text starts with the stop name; a shorter departure text makes
		// substring throw.
		return getDeparture(stopIndex).substring(getStopName(stopIndex).length()).trim();
	}

	/**
	 * Returns a representing name of this journey or a part of it
	 * that might be used as a section title for this part.
	 */
	public String getHeader(int index) {
		return getStopName(index);
	}

	/**
	 * Returns the maximum value this container can represent
	 */
	public int getMaxValue() {
		return 0;
	}

	/**
	 * Returns the canonical title for this container
	 */
	public String getTitle() {
		return null;
	}

	/**
	 * Returns a summarizing string  describing properties of this container
	 * (i.e. all journeys bundled in it)
	 */
	public String getSummary(boolean withComment) {
		return null;
	}

	/**
	 * Returns total capacity of the
	 * container or "0" if that information is not present
	 */
	public int getCapacity() {
		return 0;
	}

	/**
	 * Returns a hint that goes before the title or ""
	 * if no such information is available
	 */
	public String getHint(int journeyIndex) {
		return "";
	}

	/**
	 * Returns "true" if the given command is "cancel".
	 */
	public static boolean isCancelCommand(String command) {
		// A null command throws; surrounding blanks are ignored, but the comparison is
		// case-sensitive.
		return command.trim().equals("cancel");
	}

	/**
	 * Returns third level string associated with this journey item
	 * or "null" if that information is not present
	 */
	public String getName3() {
		return null;
	}

	/**
	 * Returns "true" if the journey at given stop is marked
	 * or "false" otherwise
	 */
	public boolean isMarked(int journeyIndex) {
		return false;
	}

	/**
	 * Returns the mode of transport used for a specified segment
	 * or "0" if that information is not present
	 */
	public int getMode(int stopIndex) {
		return 0;
	}

	/**
	 * Returns formatted text for given column and position
	 * or "---" if that information is not present
	 */
	public String getDisplayText(int column, int position) {
		return "---";
	}

	/**
	 * Same as getDisplayText just for alternative parameters
	 */
	public String getAltText(int column, int position) {
		return "---";
	}

	/**
	 * Same as getDisplayText just for alternative parameters
	 */
	public String getShortText(int column, int position) {
		return "---";
	}

	/**
	 * Same as getDisplayText just for alternative parameters
	 */
	public String getLongText(int column, int position) {
		return "---";
	}

	/**
	 * Returns bounds for given column and position
	 * or "null" if that information is not present
	 */
	public int[] getBounds(int column, int position) {
		return null;
	}

	/**
	 * Returns "true" if this journey is considered "concrete"
	 * or "false" if it refers to an hypothetical path
	 */
	public boolean isLive() {
		return false;
	}

	/**
	 * Returns the distance covered by this journey
	 */
	public int getDistance(int journeyIndex) {
		return 0;
	}

	/**
	 * Returns file-wide journey index for the item at given internal
	 * stop index or "-1" if that information is not present.
	 */
	public int getIndexAt(int stopIndex, boolean isFirst) {
		return -1;
	}

	/**
	 * Returns "true" if this journey object represents a currently
	 * logical active journey
	 */
	public boolean isActive() {
		return false;
	}

	/**
	 * Returns a dictionary containing additional properties for
	 * this journey at given stop or "null" if that information is not present
	 */
	public Hashtable getProperties(int stopIndex) {
		return null;
	}

	/**
	 * Returns a canonical subtitle for this journey
	 * if this is a top-level container
	 */
	public String getSubtitle() {
		return null;
	}

	/**
	 * Returns the total number of journeys for this view
	 */
	public int getTotal() {
		return 0;
	}

	/**
	 * Returns a string array with detail records for this item
	 */
	public String[] getNames() {
		return new String[]{};
	}

	/**
	 * Returns all detail strings for this journey
	 */
	public String[] getAllNames() {
		return new String[]{};
	}

	/**
	 * Returns index for neighbouring connection of journey at given stop
	 * or "null" if that information is not present
	 */
	public int[] getSlice(int relativeIndex, int stopIndex) {
		return null;
	}

	/**
	 * Returns a table head string for specified column
	 * or "null" if that information is not present
	 */
	public String getHeadText(int stopIndex, int detailIndex) {
		return null;
	}

	/**
	 * Returns the file-wide internal index for journey
	 * closest matching specified metric or "-1" if that information is not present
	 */
	public int findIndex(int model, int detailIndex, boolean indexMode, boolean extremalToFirst) {
		return -1;
	}

	/**
	 * Returns the most appropriate entry point stop in journey view after specified journey index
	 * or "0" if that information is not present
	 */
	public int findIndexFrom(int startIndex, int detailIndex, boolean indexMode) {
		return 0;
	}

	/**
	 * Returns the rank of journey relative to given attribute index
	 * or "0" if that information is not present
	 */
	public int getRank(int journeyIndex, int detailIndex) {
		return 0;
	}

	/**
	 * Returns a decorative header for given slot and level
	 * or "---" if that information is not present
	 */
	public String describe(int slotIndex, int levelIndex, boolean isShortForm, boolean isFallBack) {
		return "---";
	}

	/**
	 * Returns index of the following journey object or "-1"
	 */
	public int getNextIndex() {
		return -1;
	}

	/**
	 * Specifies the canonical origin of the journey at given stop
	 * or "null" if that information is not present
	 */
	public String getFromText(int relativeIndex, int localIndex) {
		return null;
	}

	/**
	 * Retrieves the destination of journey at given stop or "null" if that
	 * information is not present
	 */
	public String getToText(int relativeIndex, int localIndex) {
		return null;
	}

	/**
	 * Retrieves the crossing stops for journey at journey index or "null" if that
	 * information is not present
	 */
	public String getViaText(int localIndex, int targetIndex) {
		return null;
	}

	/**
	 * Assigns new attribute choice for this journey
	 */
	public void setOptions(ConnectionLoader opts, int stopIndex) {}

	/**
	 * Checks if the journey is full filled with valid content
	 */
	public boolean isAvailable() {
		return false;
	}

	/**
	 * Returns raw data this journey is based on
	 */
	protected TalnolorBinaryData getMapping() {
		return null;
	}

	/**
	 * Returns code value or "-1" if no such information is available
	 */
	public int getCode2(int stopIndex) {
		return -1;
	}

	/**
	 * Returns the caption associated with current journey
	 * or "null" if that information is not present
	 */
	public String getCaption() {
		return null;
	}

	/**
	 * Returns "true" if displayed stop on current journey at given stop
	 * should be usable
	 */
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Returns detail caption or description for path leaving stop with given index
	 * or "null" if that information is not present
	 */
	public String getHelp(int stopIndex) {
		return null;
	}

	/**
	 * Returns index of 1st journey whose associated detail value
	 * matches given journey name
	 */
	public int indexOfName(String journeyName) {
		return -1;
	}

	/**
	 * Returns "true" if this journey is generally visible and
	 * "false" if it ought to be hidden
	 */
	public boolean isVisible() {
		return true;
	}

	/**
	 * Returns string array of aliases for segment with given stop index
	 */
	public String[] getAliases(int stopIndex) {
		return new String[]{};
	}

	/**
	 * Returns IDs for segment with given stop index or an empty array
	 * if no such information is available
	 */
	public String[] getIds(int stopIndex) {
		return new String[]{};
	}

	/**
	 * Returns ratio value or "-1.0" if no such information is available
	 */
	public double getRatio() {
		return -1.0;
	}

	/**
	 * Returns currently selected journey attribute or null
	 * if no such information is available
	 */
	public JourneyAttributes getSelection() {
		return getSelectionOf(false);
	}

	/**
	 * Returns local journey attribute object
	 * or "null" in cases where no such object is available
	 */
	public JourneyAttributes getSelectionOf(boolean previous) {
		return null;
	}

	/**
	 * Checks if a process associated with this journey is active
	 */
	public boolean isRunning() {
		return false;
	}

	/**
	 * Returns 1st index regarded as valid for manipulation
	 */
	public int getFirstIndex() {
		// Defaults to -1 through getIndexOf unless a subclass overrides it.
		return getIndexOf(0);
	}

	/**
	* Returns local index for supplied journey index
	* or "-1" if there is no such index.
	*/
	public int getIndexOf(int journeyIndex) {
		return -1;
	}

	// abstract methods
	/**
	 * Returns number of detail records for currently selected connection
	 */
	abstract public int getSize();

	/**
	 * Returns the stop name at given index
	 */
	abstract public String getStopName(int stopIndex);

	/**
	 * Returns detail space or stop depending on slot index
	 */
	abstract public String getStopNameAt(int stopIndex, int slotIndex);

	/**
	 * Returns description for currently selected connection
	 */
	abstract public String getDescription();

	/**
	 * Returns description for stop compartment indicated by specified stop index
	 * or "---"
	 */
	abstract public String getDescriptionAt(int stopIndex);

	/**
	 * Returns main time label depending on stop index
	 */
	abstract public String getTimeLabel(int stopIndex);

	/**
	 * Returns arrival text for stop compartment indicated by associated journey index
	 */
	abstract public String getArrival(int noteIndex);

	/**
	 * Returns departure text for stop compartment indicated by associated
	 * journey index; it starts with the stop name
	 */
	abstract public String getDeparture(int stopIndex);

	/**
	 * Returns type code of the segment referred to by specified index
	 */
	abstract public int getType2(int stopIndex);

	/**
	 * Returns time in hhmm form for index
	 */
	abstract public int getTimeValue(int stopIndex);

	/**
	 * Returns time in hhmm form for index, negative if not available
	 */
	abstract public int getTimeMinutes(int stopIndex);

	/**
	 * Returns text describing intermediate stop for associated journey index
	 */
	abstract public String getLabel(int stopIndex);

	/**
	 * Returns column for given entry index
	 */
	abstract public int getColumn(int entryIndex);

}
