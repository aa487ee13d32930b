package de.talnolor.framework;

import java.util.Vector;

import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.ConnectionRequestTask;
import de.talnolor.main.ItemSelectionTask;
import de.talnolor.main.Location2;
import de.talnolor.main.StationSelectListener;

/**
 * Resolves the typed stations of a request in the offline plans before an offline search. A name
 * that fits several stations is put to the user; the choice starts the search again.
 */
public class StationLoader implements StationSelectListener {
	private final AppContext context;
	private final ConnectionRequest route;
	private final TalnolorFragment callback;
	private final SearchScreen requestTask;
	private final String requestId;

	public StationLoader(AppContext context, ConnectionRequest route, TalnolorFragment callback,
			SearchScreen requestTask, String requestId) {
		this.context = context;
		this.route = route;
		this.callback = callback;
		this.requestTask = requestTask;
		this.requestId = requestId;
	}

	/**
	 * Returns true when it has taken the search over to let the user choose a station; false lets
	 * the caller go on with the request, whose stations are now resolved where that was possible.
	 */
	public boolean start() {
		// Without offline plans nothing is resolved and the request goes on as typed.
		if (!OfflinePlans.isLoaded()) {
			return false;
		}
		if (resolve(route.getStart(), 1)) {
			return true;
		}
		// The target is looked at only for type 0 and only when the start was settled without
		// asking the user.
		return route.getType() == 0 && resolve(route.getTarget(), 2);
	}

	// Takes over a single or exactly named match; with several matches the user chooses.
	private boolean resolve(Location2 location, int mode) {
		// Type 1 is a station already, type 98 the current position.
		if (location == null || location.getType() == 1 || location.getType() == 98) {
			return false;
		}
		Vector<Location2> matches = OfflinePlans.lookupLocations(location, 1);
		for (int i = 0; i < matches.size(); i++) {
			// An exact name match, case ignored, wins over any number of other matches; matches
			// without a name are skipped.
			if (matches.elementAt(i).getName() != null && matches.elementAt(i).getName().equalsIgnoreCase(location.getName())) {
				setStation(matches.elementAt(i), mode);
				return false;
			}
		}
		// With no exact name, a single match is taken as it is.
		if (matches.size() == 1) {
			setStation(matches.firstElement(), mode);
			return false;
		}
		// Several matches: the selection screen takes over and onStationSelected continues the
		// search.
		if (matches.size() > 1) {
			ItemSelectionTask selection = new ItemSelectionTask(context, location, this, mode, callback);
			selection.setResults(matches);
			context.getTalnolorApp().navigateInCurrentStack(selection, callback, 7);
			return true;
		}
		// No match leaves the location unchanged.
		return false;
	}

	private void setStation(Location2 station, int mode) {
		// mode 1 is the start; any other mode sets the target.
		if (mode == 1) {
			route.setStart(station);
		} else {
			route.setTarget(station);
		}
	}

	@Override
	public void onStationSelected(Location2 station, int mode) {
		// The chosen station replaces the typed one before the search is started again with the
		// same request.
		setStation(station, mode);
		ConnectionRequestTask.startConnectionSearch(context, route, callback, requestTask, requestId);
	}
}
