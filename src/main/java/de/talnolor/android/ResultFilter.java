/*
 * Computes the list contents on the Filter worker thread and publishes them on the UI thread. For
 * text input with no restriction, it matches the query words against the station and contact
 * indexes, adds offline address lookups, sorts, keeps 4 items, and then appends cached server hits
 * if they belong to this query. Each such pass also schedules the delayed server search. When the
 * query and the server cache are unchanged, the current displayed list is reused, and an empty
 * result becomes one placeholder item.
 */
package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.framework.OfflinePlans;
import de.talnolor.main.Location2;
import de.talnolor.main.SettingsScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

class ResultFilter extends Filter {
	final LocationResultAdapter owner;
	/**
	 * Forces the next pass to rebuild even for an unchanged query; it is cleared after every pass.
	 */
	private boolean keepResults;

	ResultFilter(LocationResultAdapter owner) {
		this.owner = owner;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		owner.checkOfflineMode();
		LocationItemList items;
		if (owner.restriction == null && constraint != null && (constraint.toString().trim().length() >= 1 || owner.allowEmptyQuery)) {
			String query = constraint.toString().trim();
			// Reuses displayed when the trimmed query equals the last one ignoring case, and no
			// server hits arrived since the last merge (or none exist).
			if (!keepResults && query.equalsIgnoreCase(owner.searchQuery) && ((owner.resultKey != null && owner.resultKey.equals(owner.lastResultKey)) || owner.resultKey == null)) {
				items = owner.displayed;
			} else {
				items = filterItems(constraint);
			}
		} else if (owner.restriction != null) {
			// With a restriction, local matching is skipped and only the cache is returned.
			items = filterItems("");
		} else {
			items = getAllItems();
			// Empty input returns the base list and clears searchQuery, so highlighting stops.
			owner.searchQuery = "";
		}

		FilterResults results = new FilterResults();
		// A single placeholder keeps the dropdown from being empty.
		if (items.isEmpty())
			items.mergeItem(new LocationItem(owner, new Location2(""), 0));
		results.values = items;
		results.count = items.size();
		setKeepResults(false);

		return results;
	}

	private LocationItemList getAllItems() {
		LocationItemList view;
		// Builds a filtered copy when offline or when types are restricted; otherwise it returns
		// the shared baseResults itself.
		if (SettingsScreen.isOfflineMode(owner.context) || owner.allowedTypes != null) {
			/* Nur erlaubte Orte übernehmen */
			view = new LocationItemList(owner);
			int size = owner.baseResults.size();
			for (int i = 0; i < size; i++) {
				LocationItem item = (LocationItem) owner.baseResults.get(i);
				if (owner.isAllowedItem(item.place)) {
					view.mergeItem(item);
				}
			}
		} else {
			view = owner.baseResults;
		}
		return view;
	}

	private LocationItemList filterItems(CharSequence query) {
		LocationItemList items = new LocationItemList(owner);
		/* Reset item map */
		clearMatchFlags(owner.index);
		clearMatchFlags(owner.contactItems);
		owner.searchQuery = query.toString().trim();
		String queryString = owner.searchQuery.toLowerCase();
		/* Remote search task for other hits */
		if (owner.isShowNearby() && (query.length() >= 1 || owner.allowEmptyQuery)) {
			owner.scheduleRemoteSearch();
		}
		/* Filter local results now */
		if (owner.restriction == null) {
			/* Haltestelle / Kontakt */
			addIndexMatches(owner.index, items, queryString);
			if (owner.isTypeAllowed(2))
				addIndexMatches(owner.contactItems, items, queryString);
			/* Adresse */
			addLocationMatches(owner.searchQuery, items);
		}
		Collections.sort(items, owner.comparator);
		// Only 4 local matches are kept; server hits are appended after them without sorting.
		items.truncate(4);
		/* Remote results */
		if (owner.restriction != null || (!SettingsScreen.isOfflineMode(owner.context) && owner.searchQuery.equals(owner.resultKey))) {
			synchronized (owner.cache) {
				items.addAll(owner.cache);
				owner.lastResultKey = owner.resultKey;
			}
		}
		return items;
	}

	private void clearMatchFlags(SuggestionList list) {
		if (list != null) {
			int total = list.size();
			for (int i = 0; i < total; i++) {
				SuggestionGroup group = (SuggestionGroup) list.get(i);
				LocationItemList items = group.items;
				int size = items.size();
				for (int j = 0; j < size; j++) {
					((LocationItem) items.get(j)).reset();
				}
			}
		}
	}

	private void addLocationMatches(String query, LocationItemList items) {
		if (!owner.context.getController().isOfflineDataAvailable())
			return;
		Location2 requestItem = new Location2(query.toString());
		Vector<Location2> result = OfflinePlans.lookupLocationsLimited(requestItem, owner.maxResults, true, 2);
		int resultCount = result.size();
		for (int i = 0; i < resultCount; i++) {
			Location2 place = result.get(i);
			if (!owner.isAllowedItem(place))
				continue;
			LocationItem item = new LocationItem(owner, place, 2);
			// A single offline hit is marked done.
			if (resultCount == 1)
				item.done = true;
			item.nearby = true;
			// hits follows the lookup order, so earlier offline hits sort first.
			item.hits = i;
			items.mergeItem(item);
		}
	}

	private void addIndexMatches(SuggestionList index, LocationItemList items, String queryString) {
		if (index != null) {
			// One row per query word; each suggestion's hits is where that word occurs in its name
			// plus subtitle, e.g. 5 for "st" in "Main Station", or 100 if absent.
			String[] words = queryString.split("\\W");
			int total = words.length;
			ArrayList<LocationItemList> list = new ArrayList<LocationItemList>();
			for (int i = 0; i < total; i++) {
				String word = words[i].trim().toLowerCase();
				LocationItemList suggestions = index.suggest(word);
				for (int j = 0; j < suggestions.size(); j++) {
					LocationItem item = (LocationItem) suggestions.get(j);
					String name = item.name + (item.subtitle != null ? item.subtitle : "");
					int pos = name.toLowerCase().indexOf(word);
					if (pos == -1)
						pos = 100;
					item.hits = pos;
				}
				list.add(suggestions);
			}
			items.addAll(owner.intersectResults(list, queryString)); 
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// When the same list object comes back, only the listener is told; otherwise displayed is
		// refilled.
		if (results == null || results.values != owner.displayed) {
			owner.displayed.clear();
			if (results != null && results.count > 0) {
				LocationItemList result = (LocationItemList) results.values;
				owner.displayed.addItems(result);
				// With empty queries allowed, the list is notified only once status is 1 (server
				// search done).
				if (!owner.allowEmptyQuery) {
					owner.notifyDataSetChanged();
				} else if (owner.allowEmptyQuery && owner.getPosition() == 1) {
					if (owner.listener != null)
						owner.listener.onResultsUpdated();
					owner.notifyDataSetChanged();
				}
			} else {
				owner.notifyDataSetInvalidated();
			}
		} else {
			if (owner.listener != null)
				owner.listener.onResultsUpdated();
		}
	}

	public void setKeepResults(boolean newState) {
		keepResults = newState;
	}
}
