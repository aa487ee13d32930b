/*
 * Parses a stop-list response for one section of its owning StopoverRequest through the
 * RequestHandler callbacks. onBegin resets the state, request runs once per tag, onEnd drops an
 * empty result, and publish then hands the collected rows, coordinates and boarding/alighting
 * indexes to the owner's connection. Each kept "St" tag adds one ListItem row and one matching
 * position entry, so both vectors stay index-aligned. Times become hhmm integers relative to the
 * first parsed time, so overnight runs keep rising past midnight. Error codes and cancellation
 * flags are written straight into the owner.
 */
package de.talnolor.main;

import de.talnolor.framework.ListItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parse Stoplist streams
 */
class StopListHandler implements RequestHandler {
	final StopoverRequest owner;
	/**
	 * Parallel vectors: element i of positions is the {x, y} pair, or null, for row i of stops.
	 * Both are null before onBegin and after a parse that kept no stops.
	 */
	private Vector stops, positions;
	// Index for the current stop
	private int currentIndex, highlightIndex;
	private boolean approxDelay;
	// The first time parsed; later times lower than this one are taken
	// as times of the following day
	private int referenceTime;

	StopListHandler(StopoverRequest req) {
		owner = req;
		stops = positions = null;
		currentIndex = highlightIndex = -1;
		approxDelay = false;
		referenceTime = -1;
	}
	
	@Override
	public void onBegin() {
		stops = new Vector();
		positions = new Vector();
		currentIndex = -1;
		highlightIndex = -1;
		referenceTime = -1;
		// The flag is reset on every parse, so a reused request does not keep a "cancel" seen in
		// an earlier response.
		owner.cancelled = false;
		approxDelay = false;
	}

	@Override
	public boolean request(String tag, Hashtable attrib,
			boolean endTag, String tagContent) {
		if (tag.equals("St")) {
			addStop(attrib);
		} else if (tag.equals("Attribute")) {
			try {
				// Attribute entries are applied only when the connection is a MenuItemData. Any
				// exception is swallowed so parsing continues.
				if (owner.connection instanceof MenuItemData) {
					((MenuItemData)owner.connection).updateEntry(
						(String)attrib.get("code"),
						(String)attrib.get("text"));
				}
			} catch (Exception e) {}
		} else if (tag.equals("Journey")) {
			Object tmp = attrib.get("approxDelay");
			// Only the exact value "1" enables approxDelay. It affects the stops parsed after this
			// tag.
			approxDelay = (tmp != null) && tmp.equals("1");
		} else if (tag.equals("Err")) {
			// The owner's executeUrl compares this code after the fetch. All attribute values are
			// printed to standard out.
			owner.errorCode = (String)attrib.get("code");
			for (Enumeration en=attrib.elements(); en.hasMoreElements();) {
				System.out.println((String)en.nextElement());
			}
		}
		// Always returns false for every tag.
		return false;
	}

	@Override
	public void onEnd() {
		// Nulling both vectors makes publish report failure.
		if (stops.size() == 0) {
			stops = positions = null;
		}
	}
	
	private void addStop(Hashtable attrib) {
		int evaId = 0;
        String name = "", atime = "", adelay = "", dtime = "", ddelay = "", platform = "", newpl = "", info = "";
		if (attrib.get("evaId") != null) {
			try {
				// A non-numeric evaId drops the whole stop. An absent evaId leaves the value at 0.
				evaId = Integer.parseInt((String)attrib.get("evaId"));
			} catch (Exception e) {
				return;
			}
		}
		if (attrib.get("name") != null) {
			name = (String)attrib.get("name");
		}
		if (attrib.get("arrTime") != null) {
			atime = (String)attrib.get("arrTime");
		}
		// The adelay attribute takes precedence over arrDelay; depDelay below is the fallback for
		// ddelay in the same way.
		if (attrib.get("adelay") != null) {
			adelay = (String)attrib.get("adelay");
		} else if (attrib.get("arrDelay") != null) {
			adelay = (String)attrib.get("arrDelay");
		}
		if (attrib.get("depTime") != null) {
			dtime = (String)attrib.get("depTime");
		}
		if (attrib.get("ddelay") != null) {
			ddelay = (String)attrib.get("ddelay");
		} else if (attrib.get("depDelay") != null) {
			ddelay = (String)attrib.get("depDelay");
		}
		if (attrib.get("platform") != null) {
			platform = ((String)attrib.get("platform")).trim();
		}
		if (attrib.get("newpl") != null) {
			newpl = (String)attrib.get("newpl");
		}
		String info1 = "";
		if (attrib.get("realinfo") != null) {
			info1 = (String)attrib.get("realinfo");
		}
		if (attrib.get("info") != null) {
			info = info1 + " " + (String)attrib.get("info");
		} else {
            info = info1;
        }
		// Test for canceled informations
		if (adelay != null && adelay.equals("cancel")) {
			owner.cancelled = true;
		}
		if (ddelay != null && ddelay.equals("cancel")) {
			owner.cancelled = true;
		}
		// Hidden stops get neither a row nor a position, so the two vectors stay aligned.
		if (owner.context.getController().hideStopsWithNoTimes() && dtime.length() == 0
				&& atime.length() == 0) {
			return;
		}
		// The section's two stop ids are compared with evaId below to find its boarding and
		// alighting rows.
		int boarding = owner.connection.getAddedTime(owner.index);
		int alighting = owner.connection.getSurcharge(owner.index);
		// atime is converted before dtime, so a stop's arrival time can become the reference for
		// the whole list.
		ListItem road = TrainInfoBuilder.buildConnectionRow(owner.context, evaId, name, toMinutes(atime), toMinutes(dtime), adelay, ddelay, platform,
				newpl, info, boarding, alighting, owner.connection, owner.index, isRealtimeOnly(), approxDelay);
		stops.addElement(road);
		
		int x[] = new int[2];
		try {
			// Integer.parseInt throws NumberFormatException on null, so a missing x or y also ends
			// up as a null position.
			x[0] = Integer.parseInt((String)attrib.get("x"));
			x[1] = Integer.parseInt((String)attrib.get("y"));
		} catch (NumberFormatException e) {
			x = null;
		}
		positions.addElement(x);
		if (boarding == evaId) {
			// The departure time must also equal the section's time, so a station visited twice
			// matches only the right visit.
			if ((toMinutes(dtime) == owner.connection.getTimeMinutes(owner.index)))
			currentIndex = stops.size();
		}
		// After highlightIndex is set to size-2, the list only grows, so the size test keeps a
		// later alighting match from overwriting it.
		if (alighting == evaId && currentIndex != -1
				&& (highlightIndex > (stops.size() - 1) || highlightIndex == -1)) {
			highlightIndex = stops.size() - 2;
		}
	}
	
	private boolean isRealtimeOnly() {
		// Realtime-only means server type 2 with no filter time set.
		return (owner.request.getServerType() == 2 && owner.request.getFilterTime() == null);
	}
	private int toMinutes(String x) {
		// Converts "hh:mm" to hhmm, adding 2400 to times before the reference time
		int ret = -1;
		if (x.indexOf(':') != -1) {
			int tm = Integer.parseInt(x.substring(0, x.indexOf(':'))) * 100 + Integer.parseInt(x.substring(x.indexOf(':') + 1, x.length()));
			if (referenceTime == -1) {
				referenceTime = tm;
			}
			if (referenceTime > tm) {
				tm += 2400;
			}
			ret = tm;
		}
		return ret;
	}
	
	public boolean publish() {
		boolean ret = true;
		// Call publish after onEnd. A null stop list resets the connection and returns false.
		if (stops == null) {
			ret = false;
			owner.connection.reset();
		} else {
			owner.connection.setStopVectors(stops, positions, owner.index);
			// -1 is passed on when the boarding or alighting stop was not found.
			owner.connection.setArrTime(currentIndex, owner.index);
			owner.connection.setDepTime(highlightIndex, owner.index);
		}
		return ret;
	}

}
