package de.talnolor.main;

import de.talnolor.framework.SearchResultLoader;
import java.util.Hashtable;

/**
 * Miniature canonical container for departing/arriving connections for render purposes.
 */
public final class RouteSet {
	/** Offset of the connections of the current journey in the combined list */
	private int rangeOffset = 0;
	/** Index of first loaded connection */
	private int startOffset = 0;
	private TalnolorDateTime filter = null;
	private boolean synced = false;
	private boolean fallbackOn = false;
	private ConnectionRequest settings;
	private ChannelDataHolder source;
	private Hashtable journeysByName;
	private String currentName;
	private SearchResultLoader extraSource;

	public RouteSet(ConnectionRequest settings,
			TripModel journey,
			ChannelDataHolder channel,
			SearchResultLoader cachedChannel) {
		this.settings = settings;
		this.source = channel;
		// Keys are filter names; currentName is never null, so lookups with it are always valid
		// keys.
		journeysByName = new Hashtable();
		// handle nonessential attribute that allows journey filtering
		if (settings.getFilterName() != null) {
			currentName = settings.getFilterName();
		}
		else {
			currentName = "";
		}
		// The journey is stored under its own route filter name when it has one, otherwise under
		// currentName, which must be set first.
		putJourney(journey);
		extraSource = cachedChannel;
	}

	/**
	 * Gets current filter name (i.e. selection) for this route
	 */
	public String getCurrentName() {
		return currentName;
	}

	/**
	 * Changes current route filter name to another value
	 */
	public void setCurrentName(String newCurrentName) {
		if (newCurrentName == null) {
			// Null is mapped to "" so it matches journeys stored without a filter name.
			this.currentName = "";
		}
		else {
			this.currentName = newCurrentName;
		}
	}

	/**
	 * flags fallback on/off
	 */
	public void setFallbackOn(boolean fallbackOn) {
		this.fallbackOn = fallbackOn;
	}

	/**
	 * checks if fallback is enabled
	 */
	public boolean isFallbackOn() {
		return this.fallbackOn;
	}

	/**
	 * Stores journey view under its filter name
	 */
	public void putJourney(TripModel journey) {
		if (journey != null) {
			String name = (journey.getRoute().getFilterName() != null) ?
					journey.getRoute().getFilterName() : currentName;
			journeysByName.put(name, journey);
		}
	}

	/**
	 * Sets current frame holding journey and overview component
	 */
	public void setSource(ChannelDataHolder channel) {
		source = channel;
	}

	/**
	 * Returns raw data of the current source
	 */
	public TalnolorBinaryData getSourceFrame() {
		return source != null ? source.data : null;
	}

	/**
	 * Returns data or frame containing low-level connection detail data
	 * or "null" if this data is not available.
	 */
	public DirectRequestData getCurrentData() {
		return (journeysByName.get(currentName) != null
				? ((TripModel) journeysByName.get(currentName)).getData() : null);
	}

	/**
	 * Returns 1st journey of loaded result: of the source if one is set, else of the current
	 * journey view, else "null".
	 */
	public JourneySections getCurrentRoute() {
		return source != null ? source.getView().getFirst() : hasCurrentJourney() && getCurrentJourney().getCount() > 0 ? getCurrentJourney().getElementAt(0) : null;
	}

	/**
	 * Reloads a particular connection list for a given date and time
	 *
	 * @param dateTime time/date
	 * @return true if the required connection list is available and valid
	 */
	public boolean accepts(TalnolorDateTime dateTime) {
		// Priority: the journey under the current name unless fallback is on, then the extra
		// source when fallback is on, else the plain source; false when none applies.
		if (!fallbackOn && journeysByName.get(currentName) != null) {
			return ((TripModel) journeysByName.get(currentName)).addTrip(dateTime);
		}
		else if (fallbackOn && extraSource != null) {
			return extraSource.requestData(dateTime);
		}
		return source != null ? source.reload(dateTime) : false;
	}

	/**
	 * Reloads a particular connection list with given date and time for
	 * connections and associated wide-scope overview
	 *
	 * @param since beginning of connection list
	 * @param target end of connection list
	 * @return true if the required connection list is available and valid
	 */
	public boolean acceptsBetween(TalnolorDateTime since, TalnolorDateTime target) {
		if (!fallbackOn && journeysByName.get(currentName) != null) {
			// The journey path uses only the start time; target is ignored.
			return ((TripModel) journeysByName.get(currentName)).addTrip(since);
		}
		else if (fallbackOn && extraSource != null) {
			return extraSource.requestDataWithFallback(since, target);
		}
		return source != null ? source.reloadWithFallback(since, target) : false;
	}

	/**
	 * Tries to load earlier connections
	 */
	public synchronized boolean canLoadEarlier() {
		// The extra source answers first; only when it is missing or reports nothing earlier does
		// the view search back 30 (request type 1) or 5 steps.
		if (extraSource == null || !extraSource.hasEarlierConnections()) {
			if (source != null) {
				// Whether this value means minutes or entries is decided by searchBackward.
				int diff = settings.getType() == 1 ? 30 : 5;
				return source.getView().searchBackward(diff);
			}
			return false;
		}
		return true;
	}

	/**
	 * Tries to load later connections
	 */
	public synchronized boolean canLoadLater() {
		// Same order as canLoadEarlier, searching forward instead.
		if (extraSource == null || !extraSource.hasLaterConnections()) {
			if (source != null) {
				int diff = settings.getType() == 1 ? 30 : 5;
				return source.getView().searchForward(diff);
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns 1st connection index following specified date if any
	 * or "0" otherwise
	 */
	public int findIndexAfter(TalnolorDateTime dateTime) {
		// Request type 2 always starts at index 0. Otherwise connections are compared by day
		// first, then by planned time of their first entry; 0 is also returned when none comes
		// later.
		if (settings.getType() != 2) {
			int daysOffset = dateTime.getDaysSince1980();
			int minuteTime = dateTime.getHhmm();
			for (int i = 0; i < getRouteCount(); i++) {
				int dv = getRouteAt(i).getDayOffset();
				if (dv > daysOffset ||
						(dv == daysOffset &&
								getRouteAt(i).getPlannedTime(0) >= minuteTime)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns presentation adapter of connection element indicated by given index
	 */
	public JourneySections getRouteAt(int connectionIndex) {
		JourneySections route;
		if (settings.getType() == 1) {
			// For request type 1 the combined list holds the journey's connections from
			// rangeOffset onward, then the source's connections shifted by startOffset.
			if (journeysByName.get(currentName) != null && connectionIndex >= rangeOffset) {
				if (source == null && extraSource == null) {
					route = ((TripModel) journeysByName.get(currentName)).getElementAt(connectionIndex);
				}
				else if (connectionIndex
						< rangeOffset + ((TripModel) journeysByName.get(currentName)).getCount()) {
					route = ((TripModel) journeysByName
							.get(currentName)).getElementAt(connectionIndex - rangeOffset);
				}
				else if (extraSource != null) {
					// Example: rangeOffset 0, journey count 3, startOffset 2 makes index 5 map to
					// source entry 2 + 5 - 3 = 4.
					route = extraSource.createAdapter(startOffset
							+ connectionIndex - (rangeOffset + ((TripModel) journeysByName
							.get(currentName)).getCount()));
				}
				else {
					route = source.getView().getResult(startOffset
							+ connectionIndex - (rangeOffset + ((TripModel) journeysByName
							.get(currentName)).getCount()));
				}
			}
			else {
				// Indexes below rangeOffset, or no journey under the current name, go straight to
				// the sources unshifted.
				route = extraSource != null ?
						extraSource.createAdapter(connectionIndex) : source.getView().getResult(connectionIndex);
			}
		}
		else {
			// Other request types show either the journey or a source list, never both.
			route = (fallbackOn || journeysByName.get(currentName) == null) ?
					(source != null ? source.getView().getResult(connectionIndex) :
							extraSource.createAdapter(connectionIndex)
					) :
					((TripModel) journeysByName.get(currentName)).getElementAt(connectionIndex);
		}
		return route;
	}

	/**
	 * Returns the total number of connections referred to by this component
	 */
	public int getRouteCount() {
		int count = 0;
		if (settings.getType() == 1) {
			if (extraSource != null) {
				// For request type 1 the extra source, else the plain source, is added to the
				// journey, matching the concatenation used by getRouteAt.
				count += rangeOffset + (extraSource.getCount() - startOffset);
			}
			else if ((source != null) &&
					(source.getView() != null)) {
				count += rangeOffset + (source.getView().getResultCount() - startOffset);
			}
			if (journeysByName.get(currentName) != null) {
				count += ((TripModel) journeysByName.get(currentName)).getCount();
			}
		}
		else {
			// Mirrors getRouteAt: the journey count unless fallback is on or no journey exists,
			// then source, then extra source, else 0.
			count = (!fallbackOn && journeysByName.get(currentName) != null) ?
					((TripModel) journeysByName.get(currentName)).getCount() :
					(source != null ? source.getView().getResultCount() :
							extraSource != null ? extraSource.getCount() : 0);
		}
		return count;
	}

	/**
	 * Returns the request settings used by this object
	 */
	public ConnectionRequest getSettings() {
		return settings;
	}

	/**
	 * Locates the connection linked to the given one at its first
	 * (flag set) or last (flag not set) segment.
	 */
	public JourneySections findLinked(JourneySections currentRoute, boolean previous) {
		JourneySections route = null;
		// Matching requires the very same data object as the current journey, compared by
		// reference, not by equality.
		if (currentRoute.getMapping() == null ||
				currentRoute.getMapping() != getCurrentData()
				) {
			return null;
		}
		if (source != null && source.getView() != null) {
			int origTime;

			if (previous) {
				// Linking works only through a type 1 segment at the start (previous) or end
				// (next); its surcharge or added time is the value matched below.
				if (currentRoute.getType2(0) != 1) {
					return null;
				}
				origTime = currentRoute.getSurcharge(0);
			}
			else {
				int size = currentRoute.getSize() - 1;
				if (currentRoute.getType2(size) != 1) {
					return null;
				}
				origTime = currentRoute.getAddedTime(size);
			}
			// reload the connection list at the time of this connection
			source.reload(TalnolorDateTime.fromDateAndHhmm(currentRoute.getDayOffset(), currentRoute.getTimeMinutes(0)));
			int count = source.getView().getResultCount();
			for (int i = 0; i < count; i++) {
				route = source.getView().getResult(i);
				if (previous) {
					if (route.getType2(0) == 1 &&
							origTime == route.getSurcharge(0)) {
						break;
					}
				}
				else {
					int effIndex = route.getSize() - 1;
					if (route.getType2(effIndex) == 1 &&
							origTime == route.getAddedTime(effIndex)) {
						break;
					}
				}
				// Clears non-matching candidates, so null is returned when no connection matches.
				route = null;
			}
		}
		return route;
	}

	/**
	 * Returns "true" if a journey view for the current filter name is available,
	 * "false" otherwise.
	 */
	public boolean hasCurrentJourney() {
		return journeysByName.get(currentName) != null;
	}

	/**
	 * Returns "true" if views for given filter name are available
	 */
	public boolean hasJourney(String name) {
		return journeysByName.get(name) != null;
	}

	/**
	 * Returns current journey view object that corresponds to filter
	 * or "null" if no view object has been created for this name
	 */
	public TripModel getCurrentJourney() {
		return getJourney(currentName);
	}

	/**
	 * Returns slot indicated by given filter name
	 * or "null" if this name cannot be associated with any journey
	 */
	public TripModel getJourney(String name) {
		return (TripModel) journeysByName.get(name);
	}

	/**
	 * Checks whether an additional source is set
	 */
	public boolean hasExtraSource() {
		return extraSource != null;
	}

	/**
	 * Returns the date/time of the current journey view or "null"
	 */
	public TalnolorDateTime getCurrentFilter() {
		// The time comes from the journey view's previous trip, not from the filter field.
		return journeysByName.get(currentName) != null ?
				((TripModel) journeysByName.get(currentName)).getPreviousTrip() : null;
	}

	/**
	 * Anchors the result at the given time; getCurrentFilter returns it.
	 */
	public void setAnchorTime(TalnolorDateTime anchorTime) {
		filter = anchorTime;
	}

	/**
	 * Sets the time span of the synced connections; the result is anchored at its start.
	 */
	public void setTimeRange(TalnolorDateTime first, TalnolorDateTime last) {
		filter = first;
	}

	/**
	 * true once the shown connections are stored for offline use
	 */
	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	/**
	 * true when the request was started again later (see DelayedCallback), so pages load one by one
	 */
	public boolean isDeferred() {
		return settings.isDeferred();
	}

	/**
	 * A live board gets its realtime data with every request; no board is built that way here.
	 */
	public boolean isLiveBoard() {
		return false;
	}

	/**
	 * Returns the time a search on trip was calculated at, or null.
	 */
	public TalnolorDateTime getCalcTime() {
		return hasCurrentJourney() ? getCurrentJourney().getPreviousTrip() : null;
	}

	/**
	 * Returns the connection made of one walk only, or null if there is none.
	 */
	public JourneySections getWalkConnection() {
		for (int i = 0; i < getRouteCount(); i++) {
			JourneySections route = getRouteAt(i);
			if (route != null && route.getSize() == 1 && route.getType2(0) == 3) {
				return route;
			}
		}
		return null;
	}
}
