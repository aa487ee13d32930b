/*
 * Runs a location search over HCI and decides which request to send. findLocations sends a
 * LocMatch name search when type is 0 and no rectangle is wanted, and otherwise a LocGeoPos
 * rectangle or ring search. Match requests go to URL_HCI_SERVER and geo requests to
 * URL_LOCATION_SERVER. A cancelled task yields null, while offline mode, no network or disabled
 * HCI yield an empty Vector. When the answer is a single location flagged as selected, a second
 * match request for that location replaces the list.
 */
package de.talnolor.hci;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.Location2;
import de.talnolor.main.SettingsScreen;

import java.util.Vector;

/**
 * Verwaltet die Orts- bzw. POI-Suche. Hier wird die Entscheidung getroffen, 
 * welche Art und in welcher Reihenfolge Anfragen gestellt werden.
 */

public class LocationLookup {
	private static Vector requestMatches(AppContext context, HttpRequestTask hctask, Location2 location) {
		Vector locs;
		
		if (context.getController().isHciEnabled()) {
			ConfigResolver cJourneysAdr = new ConfigResolver(context.getController().getConfig("URL_HCI_SERVER"), context.getController().getConfig("URL_HCI_DOCUMENT"));
			LocationRequestBuilder builder = new LocationRequestBuilder(context);
			String jsonReq = builder.buildMatchRequest(location);
			
			if (hctask.isCancelled()) {
				locs = null;
			}
			else {
				// The JSON is placed in the query string after "?". parseLocations with sort false
				// drops locations already in the list.
				locs = builder.parseLocations(hctask.fetch(ConfigResolver.applyLanguage(context, cJourneysAdr.build()) + "?" + jsonReq), false);
			}
		}
		else {
			locs = new Vector();
		}
		
		return locs;
	}
	
	/**
	 * The location, rectangle and center values reach the request, and for a ring also the type and
	 * the POI categories (text); rectSearch chooses between rectangle and ring around the location.
	 */
	private static Vector requestLocations(AppContext context, HttpRequestTask hctask, Location2 location, 
			int type, String text, int max, boolean center, boolean rectSearch, int cenX, int cenY, int degX, int degY) {
		Vector locs;
		
		if (context.getController().isHciEnabled()) {
			ConfigResolver cJourneysAdr = new ConfigResolver(context.getController().getConfig("URL_LOCATION_SERVER"), context.getController().getConfig("URL_HCI_DOCUMENT"));
			LocationRequestBuilder builder = new LocationRequestBuilder(context);
			String jsonReq;
			
			if (rectSearch) {
				// With this argument order, cenX/cenY become the lower-left corner of the
				// rectangle and degX/degY its upper-right corner.
				jsonReq = builder.buildGeoRectRequest(cenX, degX, cenY, degY);
			}
			else {
				jsonReq = builder.buildGeoRingRequest(location, type, text);
			}
			
			if (hctask.isCancelled()) {
				locs = null;
			}
			else {
				locs = builder.parseLocations(hctask.fetch(ConfigResolver.applyLanguage(context, cJourneysAdr.build()) + "?" + jsonReq), false);
			}
		}
		else {
			locs = new Vector();
		}
		
		return locs;
	}
	
	public static Vector findLocations(AppContext context, HttpRequestTask hctask, Location2 location, 
			int type, String text, int max, boolean center, boolean rectSearch, int cenX, int cenY, int degX, int degY) {
		Vector locs;
		
		if (hctask.isCancelled()) {
			locs = null;
		}
		else {
			locs = new Vector();
			
			// An empty Vector rather than null is returned here, which keeps null meaning
			// cancellation only.
			if (!AppHelper.isNetworkConnected(context) || SettingsScreen.isOfflineMode(context)) {
				return locs;
		    }
			
			if (type == 0 && !rectSearch) {
				locs = requestMatches(context, hctask, location);
			}
			else {
				/* Ortssuche */
				locs = requestLocations(context, hctask, location, type, text, max, center, rectSearch, cenX, cenY, degX, degY);
			}
			
			if (hctask.isCancelled()) {
				locs = null;
			}
			else {
				Location2 result = null;
				// The helpers return null only on cancellation, which the check above catches, so
				// locs is non-null when size() is called.
				if (locs.size() == 1 && ((Location2)locs.elementAt(0)).getSelected()) {
					result = (Location2)locs.elementAt(0);
					locs = requestMatches(context, hctask, result);
				}
			}
		}
		
		return locs;
	}
}
