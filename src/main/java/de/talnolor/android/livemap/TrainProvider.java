package de.talnolor.android.livemap;

import android.util.Log;

import de.talnolor.android.livemap2.Coordinate;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.android.livemap2.PathSegment;
import de.talnolor.android.livemap2.TileSplitter;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.Location2;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * The live map's train data, one per process. At startup it reads the stations and the track
 * graph (train categories) from two CSV files; while the map is shown it fetches the positions of
 * the trains in the visible area from the train position server (URL_TRAINPOS_LIVEMAP_SERVER,
 * _DOCUMENT, _KEY_i/_VAL_i) and keeps one TrainInfo per train. It also keeps the live map's filter
 * settings, the selected train and the last camera position.
 *
 * The server answers {"look":{"time":ms,"trains":[{"id","title","line","category","product",
 * "origin","destination","number","route","tripid","remark","deptime","date","rawdate","vehicle",
 * "flags","priority","positions":[{"t":ms,"x":lonE6,"y":latE6,"speed","state","delay"},..]},..]}}.
 */
public class TrainProvider {

	/** Time between two position requests while the camera stands still. */
	private static final long UPDATE_INTERVAL = 10000;

	private static TrainProvider instance;

	private AppContext context;
	private final Hashtable<String, Location2> stations = new Hashtable<String, Location2>();
	private final Vector<TrainCategory> categories = new Vector<TrainCategory>();
	/**
	 * Guarded by its own monitor rather than this object's, so readers are not held up while
	 * getTrains waits.
	 */
	private final Hashtable<String, TrainInfo> trains = new Hashtable<String, TrainInfo>();
	private final TileSplitter splitter = new TileSplitter();

	private long lastFetch;
	private boolean cameraChanged;
	/**
	 * Volatile, since it is written by the fetching thread and read by isActive without a lock.
	 */
	private volatile boolean active;
	private TrainInfo selectedTrain;
	private int iconOffset;

	private ItemSnapshot savedPosition;
	private int savedZoom, savedTilt, savedBearing;

	private String selectedProduct;
	private boolean journeysWithoutRt = true;
	/**
	 * -1 means not set, so getZugPosMode falls back to DEF_ZUGPOSMODE.
	 */
	private int zugPosMode = -1;
	private boolean netOverlay;
	private boolean option;
	/**
	 * -1 sets every bit, so all categories are selected until setLineOptions is called.
	 */
	private long lineOptions = -1L;

	/**
	 * Only the first call's context is used; later contexts are ignored.
	 */
	public static synchronized TrainProvider getInstance(AppContext context) {
		if (instance == null)
			instance = new TrainProvider(context);
		return instance;
	}

	private TrainProvider(AppContext context) {
		this.context = context;
	}

	/**
	 * Reads the stations ("id;name;lonE6;latE6" per line) and the track graph ("category;from
	 * id;to id;lonE6;latE6;lonE6;latE6;..." per line) from the class path. Categories are
	 * numbered in natural order of their names.
	 */
	public synchronized void loadData(String stationsCsv, String realGraphCsv) {
		// Data loads once: later calls do nothing once any category exists. If the graph gives no
		// category, the files are read again next time.
		if (!categories.isEmpty())
			return;
		for (String[] row : readCsv(stationsCsv)) {
			// Extra fields are ignored. A repeated id replaces the earlier station, and a
			// non-number throws NumberFormatException out of loadData.
			if (row.length >= 4)
				stations.put(row[0], new Location2(row[1], Integer.parseInt(row[2].trim()), Integer.parseInt(row[3].trim())));
		}
		List<String[]> graph = readCsv(realGraphCsv);
		Vector<String> names = new Vector<String>();
		for (String[] row : graph) {
			// Rows with fewer than three fields name no category and are skipped in both passes.
			if (row.length >= 3 && !names.contains(row[0]))
				names.add(row[0]);
		}
		// Each category's number is its place after sorting, which getCategories ties to its bit
		// in the line options.
		Collections.sort(names, new NaturalOrderComparator(this));
		for (int i = 0; i < names.size(); i++)
			categories.add(new TrainCategory(names.get(i), i));
		for (String[] row : graph) {
			if (row.length < 3)
				continue;
			// names and categories share positions, so indexOf finds the matching category.
			TrainCategory category = categories.get(names.indexOf(row[0]));
			// An unknown station id gives a null end. Such a segment is not added as a route, but
			// its length still counts.
			TrackSegment segment = new TrackSegment(stations.get(row[1]), stations.get(row[2]));
			long length = 0;
			// Points come as lon/lat pairs from field 3 on; a trailing single field is ignored.
			for (int i = 3; i + 1 < row.length; i += 2) {
				segment.addPoint(Integer.parseInt(row[i].trim()), Integer.parseInt(row[i + 1].trim()));
				// From the second point on, each point adds its distance to the one before. Points
				// in fields 3-4, 5-6 and 7-8 give two legs.
				if (i >= 5)
					length += distance(Integer.parseInt(row[i - 2].trim()), Integer.parseInt(row[i - 1].trim()),
							Integer.parseInt(row[i].trim()), Integer.parseInt(row[i + 1].trim()));
			}
			if (segment.getFrom() != null && segment.getTo() != null)
				category.addRoute(segment);
			category.setLength(category.getLength() + length);
		}
	}

	private List<String[]> readCsv(String name) {
		List<String[]> rows = new LinkedList<String[]>();
		// The name is resolved relative to this class's package unless it starts with '/'.
		InputStream in = TrainProvider.class.getResourceAsStream(name);
		// A missing file yields no rows, so the map has no stations or categories from it.
		if (in == null) {
			Log.w("Talnolor Log", "live map data " + name + " not found");
			return rows;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines and lines starting with '#' are skipped; a '#' after leading spaces
				// is not taken as a comment. split drops trailing empty fields.
				if (line.trim().length() > 0 && !line.startsWith("#"))
					rows.add(line.split(";"));
			}
			reader.close();
		} catch (Exception e) {
			Log.w("Talnolor Log", "live map data " + name + " unreadable", e);
		}
		return rows;
	}

	/**
	 * Metres between two points in micro-degrees (equirectangular approximation).
	 */
	private static long distance(int lon1, int lat1, int lon2, int lat2) {
		// The longitude difference shrinks by the cosine of the mean latitude, which suits short
		// legs.
		double x = Math.toRadians((lon2 - lon1) / 1e6) * Math.cos(Math.toRadians((lat1 + lat2) / 2e6));
		double y = Math.toRadians((lat2 - lat1) / 1e6);
		// The Earth radius is 6371 km. For example, 1000 microdegrees of latitude give about 111
		// m.
		return Math.round(Math.sqrt(x * x + y * y) * 6371000);
	}

	/**
	 * @return the train categories of the track graph, in the order of their bits in the line
	 *         options
	 */
	public Iterator getCategories() {
		return categories.iterator();
	}

	public String getProductImageName(int index) {
		// For example, index 3 gives "PROD3".
		return "PROD" + index;
	}

	/**
	 * @return false for a product the live map does not show (its place in LIVEMAP_PRODUCTS is
	 *         '0'); all products are shown without that setting
	 */
	public boolean isProductShown(int index) {
		String shown = context.getController().getConfig("LIVEMAP_PRODUCTS");
		// Places past the end of the setting count as shown. For example, "101" hides only product
		// 1.
		return shown == null || index >= shown.length() || shown.charAt(index) != '0';
	}

	public int getProductColor(int imageIndex) {
		return TalnolorUtils.productColor(context, getProductImageName(imageIndex));
	}

	public void setIconOffset(int iconOffset) {
		this.iconOffset = iconOffset;
	}

	/**
	 * @return the size of a train icon in pixels: the body of the direction arrow once known,
	 *         else 24 dp
	 */
	public int getIconSize() {
		// Any positive offset set by setIconOffset wins over the default.
		if (iconOffset > 0)
			return iconOffset;
		// For example, density 2.0 gives 48 px.
		return (int) (24 * context.getContext().getResources().getDisplayMetrics().density);
	}

	public boolean isLineMode() {
		return context.getController().activateLineLiveMaps();
	}

	/**
	 * Returns the trains in the area of the two corners, fetched again every UPDATE_INTERVAL ms
	 * or soon after the camera moved. Blocks until then; null keeps the caller's list.
	 */
	public List<TrainInfo> getTrains(ItemSnapshot[] corners, int zoom) {
		synchronized (this) {
			// The time left until the next regular fetch; zero or less when a fetch is due.
			long wait = lastFetch + UPDATE_INTERVAL - System.currentTimeMillis();
			// Without a usable area this waits half a second and then returns null, so a polling
			// caller does not spin.
			if (corners == null || corners.length < 2 || corners[0] == null || corners[1] == null)
				wait = 500;
			try {
				// onCameraChanged and stop end the wait early; a pending camera change skips it.
				if (wait > 0 && !cameraChanged)
					wait(wait);
			} catch (InterruptedException e) {
				// An interrupt ends the call without a fetch.
				return null;
			}
			if (corners == null || corners.length < 2 || corners[0] == null || corners[1] == null)
				return null;
			// A wake-up from stop, or an early one without a camera change, does not fetch yet.
			if (!cameraChanged && lastFetch + UPDATE_INTERVAL > System.currentTimeMillis())
				return null;
			// Cleared and stamped under the lock, so two callers do not both fetch for one change.
			// The network calls below run outside it.
			cameraChanged = false;
			lastFetch = System.currentTimeMillis();
		}
		// ItemSnapshot keeps latitude in its width and longitude in its height.
		int minLat = Math.min(corners[0].getWidth(), corners[1].getWidth());
		int maxLat = Math.max(corners[0].getWidth(), corners[1].getWidth());
		int minLon = Math.min(corners[0].getHeight(), corners[1].getHeight());
		int maxLon = Math.max(corners[0].getHeight(), corners[1].getHeight());
		Hashtable<String, TrainInfo> found = new Hashtable<String, TrainInfo>();
		boolean ok = false;
		// The area goes in from top-left (min lon, max lat) to bottom-right (max lon, min lat).
		// Each cell the splitter returns is fetched on its own.
		for (PathSegment cell : splitter.split(new PathSegment(new Coordinate(minLon, maxLat), new Coordinate(maxLon, minLat), null))) {
			// |= rather than ||, so every cell is fetched even after one succeeded. One answered
			// cell is enough.
			ok |= fetchCell(cell, zoom, found);
		}
		// Tells whether any cell answered this time.
		active = ok;
		// When every cell failed, the known trains stay as they were.
		if (!ok)
			return null;
		synchronized (trains) {
			trains.clear();
			trains.putAll(found);
			// The selected train stays findable by getTrain even after it left the area.
			if (selectedTrain != null && !trains.containsKey(selectedTrain.getId()))
				trains.put(selectedTrain.getId(), selectedTrain);
		}
		// The returned copy holds only the trains found, not the kept selected one.
		return new ArrayList<TrainInfo>(found.values());
	}

	private boolean fetchCell(PathSegment cell, int zoom, Hashtable<String, TrainInfo> found) {
		String server = context.getController().getConfig("URL_TRAINPOS_LIVEMAP_SERVER");
		// Without a configured server nothing is fetched and the cell counts as failed.
		if (server == null)
			return false;
		ConfigResolver resolver = new ConfigResolver(server, context.getController().getConfig("URL_TRAINPOS_LIVEMAP_DOCUMENT"));
		// Extra parameters are numbered from 0 and end at the first missing key, so a gap drops
		// the keys after it.
		for (int i = 0; context.getController().getConfig("URL_TRAINPOS_LIVEMAP_KEY_" + i) != null; i++)
			resolver.addParam(context.getController().getConfig("URL_TRAINPOS_LIVEMAP_KEY_" + i), context.getController().getConfig("URL_TRAINPOS_LIVEMAP_VAL_" + i));
		// cell.start is the top-left corner, with x as longitude and y as the larger latitude.
		resolver.addParam("look_minx", "" + cell.start.x);
		resolver.addParam("look_maxx", "" + cell.end.x);
		resolver.addParam("look_miny", "" + cell.end.y);
		resolver.addParam("look_maxy", "" + cell.start.y);
		resolver.addParam("look_zoom", "" + zoom);
		resolver.addParam("look_mode", "" + getZugPosMode());
		resolver.addParam("look_nort", journeysWithoutRt ? "1" : "0");
		// Sent only when a product was chosen.
		if (selectedProduct != null)
			resolver.addParam("look_productclass", "" + productMask(selectedProduct));
		try {
			byte[] data = new HttpRequestTask(context).fetch(resolver.build());
			JSONObject look = new JSONObject(TalnolorUtils.bytesToString(data)).getJSONObject("look");
			// The server's batch time, or the local clock when the answer has none.
			long batch = look.optLong("time", System.currentTimeMillis());
			JSONArray list = look.getJSONArray("trains");
			for (int i = 0; i < list.length(); i++) {
				TrainInfo train = readTrain(list.getJSONObject(i), batch, zoom);
				// When two cells return the same id, the one read later stays.
				found.put(train.getId(), train);
			}
			return true;
		} catch (Exception e) {
			Log.w("Talnolor Log", "train positions not loaded: " + e);
			return false;
		}
	}

	private TrainInfo readTrain(JSONObject json, long batch, int zoom) throws Exception {
		String id = json.getString("id");
		TrainInfo train;
		synchronized (trains) {
			// An already known train reuses the same TrainInfo, updated in place.
			train = trains.get(id);
		}
		if (train == null)
			train = new TrainInfo(context, id);
		train.setTitle(json.optString("title", null));
		train.setLabel(json.optString("line", null));
		String category = json.optString("category", null);
		// An unknown or missing category leaves the train's category as it was.
		for (TrainCategory c : categories) {
			if (c.getName().equals(category))
				train.setCategory(c);
		}
		train.setImageIndex(json.optInt("product", 0));
		// For example, product 3 gives mask 8 (binary 1000).
		train.setProductMask(1 << json.optInt("product", 0));
		train.setOrigin(json.optString("origin", null));
		train.setDestination(json.optString("destination", null));
		train.setTrainNumber(json.optString("number", null));
		train.setRoute(json.optString("route", null));
		train.setTripId(json.optString("tripid", null));
		train.setRemark(json.optString("remark", null));
		train.setDepartureTime(json.optString("deptime", null));
		train.setDate(json.optString("date", null));
		// Empty rather than null when missing, unlike the other texts.
		train.setRawDate(json.optString("rawdate", ""));
		train.setVehicleId(json.optString("vehicle", null));
		train.setFlags(json.optInt("flags", 0));
		train.setPriority(json.optInt("priority", 0));
		train.setZoomLevel(zoom);
		JSONArray positions = json.getJSONArray("positions");
		for (int i = 0; i < positions.length(); i++) {
			JSONObject p = positions.getJSONObject(i);
			// the snapshot of a train keeps latitude first, like every ItemSnapshot of the map
			train.addSample(batch, p.getInt("y"), p.getInt("x"), p.optInt("speed", 0), p.getLong("t"),
					p.optInt("state", 0), p.optInt("delay", 0));
		}
		return train;
	}

	/**
	 * "1" at place i of the product code selects product i.
	 */
	private static int productMask(String productCode) {
		int mask = 0;
		// Only the first 31 places count, which keeps the mask positive. For example, "0101" gives
		// 2 + 8 = 10.
		for (int i = 0; i < productCode.length() && i < 31; i++) {
			if (productCode.charAt(i) == '1')
				mask |= 1 << i;
		}
		return mask;
	}

	/**
	 * @return whether the last position request was answered
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @return the categories the line options select, one bit per category
	 */
	public long getProductFilter() {
		return lineOptions;
	}

	/**
	 * Wakes a waiting getTrains so it fetches at once for the new area.
	 */
	public synchronized void onCameraChanged() {
		cameraChanged = true;
		notifyAll();
	}

	/**
	 * Wakes a waiting getTrains, which then returns null unless the interval has passed.
	 */
	public synchronized void stop() {
		active = false;
		notifyAll();
	}

	public TrainInfo getTrain(String id) {
		if (id == null)
			return null;
		synchronized (trains) {
			return trains.get(id);
		}
	}

	public void setSelectedTrain(TrainInfo train) {
		this.selectedTrain = train;
	}

	public TrainInfo getCurrentTrain() {
		return selectedTrain;
	}

	public void storeCameraPosition(ItemSnapshot center, int zoom, int tilt, int bearing) {
		this.savedPosition = center;
		this.savedZoom = zoom;
		this.savedTilt = tilt;
		this.savedBearing = bearing;
	}

	public ItemSnapshot getSavedPosition() {
		return savedPosition;
	}

	public int getZoom() {
		return savedZoom;
	}

	public int getBearing() {
		return savedBearing;
	}

	public int getTilt() {
		return savedTilt;
	}

	public void setProduct(String product) {
		this.selectedProduct = product;
		// A new product choice fetches at once rather than after the interval.
		onCameraChanged();
	}

	public String getSelectedProduct() {
		return selectedProduct;
	}

	/**
	 * Takes effect with the next fetch; unlike setProduct, it does not trigger one.
	 */
	public void setJourneysWithoutRt(boolean journeysWithoutRt) {
		this.journeysWithoutRt = journeysWithoutRt;
	}

	public boolean isJourneysWithoutRt() {
		return journeysWithoutRt;
	}

	public void setZugPosMode(int zugPosMode) {
		this.zugPosMode = zugPosMode;
	}

	/**
	 * @return the position data basis, by default DEF_ZUGPOSMODE
	 */
	public int getZugPosMode() {
		if (zugPosMode < 0) {
			String def = context.getController().getConfig("DEF_ZUGPOSMODE");
			// A setting that is not a number throws NumberFormatException; with no setting the
			// mode is 0.
			return def != null ? Integer.parseInt(def) : 0;
		}
		return zugPosMode;
	}

	public void setNetOverlay(boolean netOverlay) {
		this.netOverlay = netOverlay;
	}

	public boolean isNetOverlay() {
		return netOverlay;
	}

	public void setOption(boolean option) {
		this.option = option;
	}

	public boolean isOption() {
		return option;
	}

	public void setLineOptions(long lineOptions) {
		this.lineOptions = lineOptions;
	}

	public long getLineOptions() {
		return lineOptions;
	}

	/**
	 * @return a departure board request for the station, from now on, for the products chosen on
	 *         the live map
	 */
	public ConnectionRequest getDepartureRequest(Location2 station) {
		// An empty destination and the current time, so the board starts from now.
		ConnectionRequest request = new ConnectionRequest(station, "", new TalnolorDateTime());
		request.setDeparture(true);
		// Without a chosen product the request keeps its default products.
		if (selectedProduct != null)
			request.setProducts(selectedProduct);
		return request;
	}
}
