/*
 * Backs an autocomplete list of places from three sources: a word index of cached stations (index,
 * with baseResults for empty input), a contact index filled by ContactLoader, and a cache of
 * server hits written by RemoteSearchTask. ResultFilter reads these on its worker thread and
 * publishes matches into displayed, which getCount, getItem and getView render. Each filter pass
 * schedules a server search one second later; a newer query cancels the running task, and a
 * RestartSearchCallback starts a fresh one. The position field carries loading and error status to
 * the ResultListener, and setters that change what the index may contain rebuild it.
 */
package de.talnolor.android;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.InputField;
import de.talnolor.framework.ListItem;
import de.talnolor.main.Location2;
import de.talnolor.main.SettingsScreen;
import de.talnolor.main.StopCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationResultAdapter extends BaseAdapter implements View.OnClickListener, Filterable {
	/**
	 * Checked by ResultFilter before it schedules a remote search.
	 */
	private boolean showNearby = true;

	AppContext context;

	/**
	 * Sent with rangeStart and rangeEnd as the request's provider by RemoteSearchTask; when
	 * non-null, setSearchFilter also turns off contacts and stations.
	 */
	String areaFilter;
	/**
	 * Set by RemoteSearchTask to the server's error text only when errors are reported, and
	 * cleared at the start of each task.
	 */
	private String searchText;
	
	/**
	 * Running or most recent server search; RestartSearchCallback replaces it after a cancel
	 * completes.
	 */
	protected RemoteSearchTask remoteTask;
	
	/**
	 * Query whose server hits are in cache, or an empty string if a restriction was set;
	 * filterItems merges the cache only when this equals searchQuery.
	 */
	String resultKey;
	/**
	 * Copy of resultKey taken when the cache was last merged; performFiltering reuses displayed
	 * only while both keys match.
	 */
	String lastResultKey;
	/**
	 * Offline setting at the last check; it starts false, so the first check in offline mode
	 * rebuilds the index.
	 */
	private boolean lastOfflineState;
	/**
	 * Status set by RemoteSearchTask: 0 at start, 2 while querying, 1 after success, 3 after an
	 * error.
	 */
	private int position;

	/**
	 * Integer-codierte Typen von erwünschten Ortstypen (Haltestellen, Adressen usw.).
	 * Siehe Location2 für mögliche Werte.
	 */
	int[] allowedTypes;
	
	/**
	 * Minimale ID einer Haltestelle, die angezeigt werden darf.
	 */
	int rangeStart = -1;
	
	/**
	 * Maximale ID einer Haltestelle, die angezeigt werden darf.
	 */
	int rangeEnd = -1;

	private String errorMessage;

	/**
	 * Must be set before loadContacts runs, because ContactLoader reads it.
	 */
	boolean useContacts = true;
	private boolean includeStations = true;
	private boolean includeRecents = true;

	/**
	 * Rows shown by the list; only publishResults replaces its contents.
	 */
	LocationItemList displayed = new LocationItemList(this);
	/**
	 * Null until a ContactLoader run assigns it.
	 */
	SuggestionList contactItems = null; 
	/**
	 * Static, so it is built once and shared by every adapter.
	 */
	static SuggestionList sharedContactIndex = null;
	/**
	 * Server hits; both writers and readers synchronize on this list.
	 */
	LocationItemList cache = new LocationItemList(this);
	/**
	 * Maps lowercase name words to station items.
	 */
	SuggestionList index;
	/**
	 * All allowed stations sorted by comparator, with optional special entries in front; used for
	 * empty input.
	 */
	LocationItemList baseResults;
	/**
	 * StopCache update time the index was built from; a newer update triggers a rebuild.
	 */
	private long indexTime;
	protected String searchQuery = "";
	/**
	 * When non-null, local matching is skipped and only cached server hits are shown;
	 * RemoteSearchTask also sends it as the request's extra.
	 */
	String restriction = null;
	/**
	 * Limit passed to the offline address lookup.
	 */
	int maxResults = 1;

	/**
	 * Debounce timer, replaced on each scheduleRemoteSearch.
	 */
	Timer timer;
	private boolean includeCurrentLocation = false;

	private LayoutInflater inflater;

	boolean allowEmptyQuery = false;

	ResultListener listener;

	Comparator<LocationItem> comparator = new ResultComparator(this);

	private ResultFilter filter = new ResultFilter(this);

	private int resultMode = 1;

	private boolean dualPane = false;

	public LocationResultAdapter(AppContext context, int[] allowedTypes) {
		this(context, allowedTypes, false);
	}

	/**
	 * Builds the station index synchronously, then starts the contact load on its own thread, so
	 * contactItems may still be null when filtering first runs.
	 */
	public LocationResultAdapter(AppContext context, int[] allowedTypes, boolean includeCurrentTitle) {
		this.context = context;
		this.includeCurrentLocation = includeCurrentTitle;
		this.allowedTypes = allowedTypes;
		this.inflater = LayoutInflater.from(context.getContext());

		useContacts = SettingsScreen.isAddressAccessAllowed(context);
		rebuildIndex(false);
		loadContacts();
	}

	public void setAllowEmptyQuery(boolean allowEmptyQuery) {
		this.allowEmptyQuery = allowEmptyQuery;
	}

	/**
	 * Lädt die Kontaktindizes in einem Hintergrund-Thread.
	 */
	private void loadContacts() {
		// Each call starts a new thread, and contactItems changes whenever that thread finishes.
		Thread thread = new Thread(new ContactLoader(this));
		thread.start();
	}

	/**
	 * Prüft, ob der übergebene Ort im erlaubten ID-Bereich liegt und zu den erlaubten Typen gehört.
	 */
	boolean isAllowedItem(Location2 place) {
		// The range applies only when rangeStart is set, with both ends inclusive: a range of 100
		// to 200 accepts ID 200 and rejects ID 201.
		if (rangeStart!= -1) {
			if (place.getNumericId() < rangeStart || place.getNumericId() > rangeEnd)
				return false;
		}
		return isTypeAllowed(place.getType());
	}

	boolean isTypeAllowed(int type) {
		/* Im Offline-Modus nur Ortstyp 1 (Haltestelle) */
		if (SettingsScreen.isOfflineMode(context) && !"1".equals(context.getController().getConfig("OFFLINE_ONLY")))
			return type == 1;
		/* Ortstyp 98 (Letzte Orte) ist allgemein immer erlaubt */
		if (type == 98)
			return true;
		/* Prüfen, ob der Ortstyp in der Erlaubt-Liste ist */
		if (allowedTypes != null) {
			for (int item : allowedTypes) {
				if (type == item)
					return true;
			}
			return false;
		}
		// A null allowedTypes means every type is accepted.
		return true;
	}

	/**
	 * Speichert das Ergebnis eines Haltestellen-Requests im Cache.
	 */
	void storeResults(Vector<Location2> places, HttpRequestTask result, String query) {
		// Builds the new list first and swaps it into cache under its lock, so readers never see a
		// half-filled cache.
		LocationItemList items = new LocationItemList(this);
		int hits = 0;
		int n = places.size();
		for (int i = 0; i < n; i++) {
			// A cancelled request leaves cache and resultKey unchanged.
			if (result.isCancelled())
				return;
			Location2 place = places.get(i);
			if (!isAllowedItem(place))
				continue;
			LocationItem item = new LocationItem(this, place, 3);
			item.pinned = true;
			// Keeps the server order: if the first place is rejected and the next two are kept,
			// they get hits 0 and 1.
			item.hits = hits++;
			items.mergeItem(item);
		}
		synchronized (cache) {
			cache.clear();
			cache.addAll(items);
			if (restriction == null) {
				resultKey = query;
			} else {
				resultKey = "";
			}
		}
	}

	/**
	 * Baut den Index der bekannten Stationstitel.
	 */
	private boolean rebuildIndex(boolean reset) {
		// Skips the work when an index exists, the StopCache data is not newer and no reset was
		// asked for; returns whether it rebuilt.
		if (index != null && indexTime >= StopCache.getLastUpdate(false) && !reset) {
			return false;
		}
		indexTime = StopCache.getLastUpdate(false);
		index = new SuggestionList(this);
		baseResults = new LocationItemList(this);
		/* Haltestellenindex */
		if (includeStations && (!SettingsScreen.isOfflineMode(context) || "1".equals(context.getController().getConfig("OFFLINE_ONLY")))) {
			Vector<Location2> places = StopCache.getStations(context, null);
			int n = places.size();
			for (int i = 0; i < n; i++) {
				Location2 place = places.get(i);
	
				if (!isAllowedItem(place)) {
					continue;
				}
				// Splits on each single non-word character, so "Main Station" is indexed under
				// "main" and "station".
				String[] parts = place.getName().split("\\W");
				for (String part : parts) {
					String word = part.trim().toLowerCase();
					index.addPlace(word, place, 0);
				}
				baseResults.addPlace(place, 0);
			}
			// Sorted before the special entries are inserted, so those stay at the front.
			Collections.sort(baseResults, comparator);
		}
		/* "Aktueller Standort"-Eintrag einbauen */
		if (includeCurrentLocation) {
			Location2 place = new Location2();
			place.setType(97);
			// Insert for type 97, made only when includeCurrentLocation is set.
			baseResults.insertPlace(0, place, 0);
		}
		/* "Letzte Orte"-Entry einbauen */
		if (includeRecents && rangeStart == -1 && rangeEnd == -1) {
			Location2 place = new Location2();
			place.setType(98);
			// Inserted after the type 97 entry, so when both exist this type 98 entry is at index
			// 0.
			baseResults.insertPlace(0, place, 0);
		}
		return true;
	}

	public Filter getFilter() {
		return filter;
	}

	public void checkOfflineMode() {
		// The index is rebuilt because station inclusion and isTypeAllowed both depend on offline
		// mode.
		if (SettingsScreen.isOfflineMode(context) != lastOfflineState) {
			rebuildIndex(true);
			lastOfflineState = SettingsScreen.isOfflineMode(context);
		}
	}

	public int getCount() {
		return displayed.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View recycled, ViewGroup parent) {
		View view;
		RowViewHolder holder;
		
		// The listener added here clears padding once and then removes itself.
		if (listener instanceof InputField) {
			ViewTreeObserver vto = parent.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new LayoutPaddingListener(this, parent));
		}

		// A recycled row already carries its holder as its tag, so only fresh rows are inflated
		// and wired.
		if (recycled != null) {
			view = (ViewGroup) recycled;
			holder = (RowViewHolder) recycled.getTag();
		} else {
			view = (ViewGroup) inflater.inflate(R.layout.haf_location_finder_result_simple_item, null);
			holder = new RowViewHolder(this);
			holder.title = (TextView) view.findViewById(R.id.title);
			int res;
			// Font size setting 0 selects small, 2 selects large, and any other value selects
			// medium.
			if (ListItem.getFontSize() == 0)
				res = R.dimen.haf_small;
			else if (ListItem.getFontSize() == 2)
				res = R.dimen.haf_large;
			else
				res = R.dimen.haf_medium;
			DisplayMetrics metrics = context.getContext().getResources().getDisplayMetrics();
			// getDimension returns pixels; dividing by density converts back, e.g. 24 px at
			// density 2 gives 12.
			holder.title.setTextSize(context.getContext().getResources().getDimension(res) / metrics.density);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.badge = (ImageView) view.findViewById(R.id.pfeil);
			holder.badge.setOnClickListener(this);
			view.setTag(holder);
		}
		/* Die ID des Pfeils identifiziert die Zeile beim Klick */
		holder.badge.setId(position);
		LocationItem item = (LocationItem) getItem(position);
		CharSequence text = highlightMatches(item.name);
		String subtitle = item.subtitle;
		if (subtitle == null) {
			holder.title.setText(text);
		} else {
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			sb.append('\n');
			sb.append(subtitle);
			holder.title.setText(sb);
		}
		
		int type = item.place.getType();
		// The arrow appears only for types 1, 2 and 3; onClick relies on its id to find the row.
		if (type == 1 || type == 3 || type == 2) {
			holder.badge.setVisibility(View.VISIBLE);
		} else {
			holder.badge.setVisibility(View.GONE);
		}
		
		holder.icon.setImageBitmap(item.icon);
		// An empty title hides the icon with INVISIBLE, so the row keeps its layout.
		if (text.length() == 0)
			holder.icon.setVisibility(View.INVISIBLE);
		else
			holder.icon.setVisibility(View.VISIBLE);
		return view;
	}

	/**
	 * Bolds, in each word of the text, the prefix equal to a query word: for the query "main st",
	 * "Main Station" gets "Main" and "St" in bold. Matching runs on a lowercased copy, while the
	 * spans go on the original text.
	 */
	private CharSequence highlightMatches(String text) {
		if (text == null)
			return text;
		if (searchQuery == null || searchQuery.trim().length() == 0)
			return text;
		SpannableString spannable = new SpannableString(text);
		text = text.toLowerCase();
		String[] filters = searchQuery.toLowerCase().split("\\W");
		int length = filters.length;
		Matcher matcher = Pattern.compile("(\\w*)").matcher(text);
		while (matcher.find()) {
			// The pattern also matches empty strings between words; those are skipped here.
			if (matcher.group().trim().length() > 0) {
				for (int i = 0; i < length; i++) {
					String filter = filters[i];
					if (!matcher.group().startsWith(filter))
						continue;
					int start = matcher.start(0);
					int end = start + filter.length();
					spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
				}
			}
		}
		return spannable;
	}

	public Object getItem(int position) {
		// Returns null past the end instead of throwing.
		return position < displayed.size() ? displayed.get(position) : null;
	}

	public Location2 getResultAt(int position) {
		LocationItem item = (LocationItem) getItem(position);
		return item != null ? item.place : null;
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	
	/**
	 * Aktualisiert den Lade-/Fehlerstatus und benachrichtigt den Listener.
	 */
	void setPosition(int position) {
		// Notifies only on a real change; callers are RemoteSearchTask threads, so the listener
		// runs on that thread.
		if (this.position != position) {
			this.position = position;
			if (listener != null)
				listener.onPositionChanged(position);
		}
	}

	/**
	 * Liefert den Lade-/Fehlerstatus.
	 */
	public int getPosition() {
		return position;
	}

	void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	
	public void cancelPendingSearch() {
		// Cancels without restarting; remoteTask keeps pointing at the cancelled task.
		if (remoteTask != null)
			remoteTask.cancel(new EmptyCallback(this));
	}

	/**
	 * Schneidet die Suchergebnis-Matrix des Indexes aus und liefert eine
	 * Untermenge der Ergebnisse.
	 */
	public LocationItemList intersectResults(ArrayList<LocationItemList> rows, String query) {
		// Each row holds the index hits for one query word. With one row, that row is returned
		// itself, with each item's hits set to where the whole query occurs in its name, or 100 if
		// it doesn't occur. With more rows, an item from row i is kept only if every other row has
		// its place, and its hits becomes the lowest hits among those rows. Example: for "main
		// st", an item in both rows is kept, while an item only in the "main" row is dropped.
		Location2 place;
		LocationItem sitem, item;
		LocationItemList out;

		String lower = query.toLowerCase();
		int sc = rows.size();
		/* Schnellpfad für Eingabe ohne Mehrwortsuche */
		if (sc == 1) {
			/* Einzelner Ergebnistreffer */
			out = rows.get(0);
			int size = out.size();
			for (int i = 0; i < size; i++) {
				item = (LocationItem) out.get(i);
				int hits = item.name.toLowerCase().indexOf(lower);
				// 100 acts as "not found" and sorts after any real position.
				if (hits == -1)
					hits = 100;
				item.hits = hits;
			}
		} else {
			out = new LocationItemList(this);
			for (int i = 0; i < sc; i++) {
				LocationItemList list = rows.get(i);
				int size = list.size();
				for (int j = 0; j < size; j++) {
					sitem = (LocationItem) list.get(j);
					place = sitem.place;
					int hits = 100;
					/* Find the lowest number of word hits among the rows other than the
					 * current one. The item is only kept when it exists in each of them.
					 */
					boolean appendItem = false;
					for (int k = 0; k < sc; k++) {
						if (k == i)
							continue;
						item = rows.get(k).findPlace(place);
						if (item != null) {
							hits = Math.min(hits, item.hits);
							appendItem = true;
						} else {
							// One missing row is enough to drop the item.
							hits = 100;
							appendItem = false;
							break;
						}
					}
					if (appendItem) {
						sitem.name.toLowerCase().indexOf(lower);
						sitem.hits = hits;
						out.mergeItem(sitem);
					}
				}
			}
		}
		return out;
	}

	public boolean isShowNearby() {
		return showNearby;
	}

	/**
	 * Startet die Serversuche nach Orten mit einer Verzögerung von einer Sekunde.
	 */
	final void scheduleRemoteSearch() {
		// Cancelling the previous timer means only the last query within one second triggers a
		// search: typing "ber" and then "berl" 300 ms later gives one search.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new DelayedSearchTask(this), 1000);
	}
	
	/**
	 * Startet die Serversuche im Hintergrund.
	 */
	final void startRemoteSearch(boolean reportErrors) {
		// In offline mode no server search is made.
		if (!SettingsScreen.isOfflineMode(context)) {
			if (remoteTask != null) {
				// A running task for the same query is left alone unless errors must be reported;
				// otherwise it is cancelled, and the callback starts the replacement once the old
				// task completes.
				if (reportErrors || !remoteTask.getQuery().equals(searchQuery)) {
					remoteTask.cancel(new RestartSearchCallback(this, reportErrors));
				}
			} else {
				// Only assigned here and in RestartSearchCallback, so after the first search, new
				// tasks start only through the restart callback.
				remoteTask = new RemoteSearchTask(this, searchQuery, reportErrors);
				Thread thread = new Thread(remoteTask);
				thread.start();
			}
		}
	}

	public void forceRemoteSearch() {
		startRemoteSearch(true);
	}
	
	public boolean isEnabled(int position) {
		// Every row gets the same answer: enabled unless the first row's name is empty.
		return displayed.size() > 0 && ((LocationItem) displayed.get(0)).name.length() > 0;
	}

	public void setUseContacts(boolean value) {
		// Reloads only on a change; turning contacts off makes the loader assign an empty list.
		if (useContacts != value) {
			useContacts = value;
			loadContacts();
		}
	}

	public void setIncludeStations(boolean value) {
		// Rebuilds because station words enter the index only while this is true.
		if (includeStations != value) {
			includeStations = value;
			rebuildIndex(true);
		}
	}

	public void setIncludeRecents(boolean value) {
		if (includeRecents != value) {
			includeRecents = value;
			rebuildIndex(true);
		}
	}

	public void setSearchFilter(String areaFilter, int rangeStart, int rangeEnd) {
		this.areaFilter = areaFilter;
		// An area filter turns off contacts and stations; setIncludeStations rebuilds the index
		// when its value changes.
		if (areaFilter != null) {
			setUseContacts(false);
			setIncludeStations(false);
		}
		// The range is stored before rebuildIndex, because isAllowedItem reads it during the
		// rebuild.
		if (rangeStart != -1 || rangeEnd != -1) {
			setUseContacts(false);
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			rebuildIndex(true);
		} else {
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}
	}

	public void onClick(View v) {
		// The arrow's id was set to its row position in getView; the listener receives that
		// place's name.
		if (listener != null)
			listener.onSuggestionClicked(getResultAt(v.getId()).getName());
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * 1 when the results fill a start field, 2 for a destination field.
	 */
	public void setResultMode(int resultMode) {
		this.resultMode = resultMode;
	}

	/**
	 * Set when the list is shown beside the map (tablet layout).
	 */
	public void setDualPane(boolean dualPane) {
		this.dualPane = dualPane;
	}

}
