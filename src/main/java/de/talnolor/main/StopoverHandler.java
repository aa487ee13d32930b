/*
 * Collects the train number, cycle and puic code from a JHandle tag into a new StopoverResult
 * created for each parse, and records Err codes on the request. onEnd discards the result unless
 * all three values hold non-negative parsed numbers. getResult returns that result or null.
 */
package de.talnolor.main;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parse Stopover info
 */
class StopoverHandler implements RequestHandler {
	final StopoverRequest stopover;
	private StopoverResult result;

	StopoverHandler(StopoverRequest req) {
		stopover = req;
		result = null;
	}
	
	@Override
	public void onBegin() {
		result = new StopoverResult(stopover);
	}

	@Override
	public boolean request(String tag, Hashtable attrib,
			boolean endTag, String tagContent) {
		if (tag.equals("JHandle")) {
			// A tag with any of the three attributes missing is skipped entirely.
			if (attrib.get("cycle") == null || attrib.get("puic") == null || attrib.get("tNr") == null) {
				return false;
			}
			try {
				result.trainNumber = Integer.parseInt((String)attrib.get("tNr"));
				result.cycle = Integer.parseInt((String)attrib.get("cycle"));
				result.puicCode = Integer.parseInt((String)attrib.get("puic"));
			} catch (Exception e) {};
		} else if (tag.equals("Err")) {
			stopover.errorCode = (String)attrib.get("code");
			for (Enumeration en=attrib.elements(); en.hasMoreElements();) {
				System.out.println((String)en.nextElement());
			}
		}
		return false;
	}
	
	@Override
	public void onEnd() {
		if (result == null || result.trainNumber < 0 || result.cycle < 0 || result.puicCode < 0) {
			result = null;
		}
	}
	
	public StopoverResult getResult() {
		return result;
	}

}
