/*
 * Stand-in for the map data servers the app asks: the live map's train positions (config
 * URL_TRAINPOS_LIVEMAP_SERVER/_DOCUMENT), train routes (LIVEMAP_ROUTE_URL), train search and one train's
 * position (URL_TRAINSEARCH_LIVEMAP_*, URL_SINGLETRAINPOS_LIVEMAP_*), the location layers of
 * the map (LOCATION_LAYER_GROUP_JSON_URL_n), the traffic situation (VERKEHRSAUSKUNFT_URL, TRAFFIC_LAYER), the
 * station plans (URL_BASE_LAGEPLAN)
 * and the network maps (NETWORKMAP_SERVER_URL), with their image tiles. Those servers can't be had;
 * this one answers from the journey planner stand-in's timetable (timetable.txt): a train's position
 * is where its trip of the timetable is at the asked time, a straight line between its stops. Tiles
 * are plain generated PNG images. Written from the app's own requests and parsers.
 */
package de.talnolor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MapDataServer {

	/** Seconds between two positions of a train in one answer, and how many are given. */
	private static final int SAMPLE_SECONDS = 15;
	private static final int SAMPLES = 13;
	private static final int TILE_SIZE = 256;
	/** The colours of a tile (RGB): its inside and its edge. */
	public static final int TILE_COLOUR = 0xD8E4F0;
	private static final int TILE_EDGE = 0x8090A0;

	private final Map<Integer, JourneyPlannerServer.Station> stations;
	private final List<JourneyPlannerServer.Trip> trips;
	/** This server's product groups, numbered as a train's "product" names them (the app's PROD<n>): the classes of each. */
	private static final int[] PRODUCT_GROUPS = {1 | 2, 4 | 8, 16, 32, 128 | 256};

	MapDataServer(Map<Integer, JourneyPlannerServer.Station> stations, List<JourneyPlannerServer.Trip> trips) {
		this.stations = stations;
		this.trips = trips;
	}

	/** Serves its paths on the given server, beside the journey planner. */
	public void addTo(HttpServer server) {
		server.createContext("/livemap/", this::handle);
		server.createContext("/locationlayers", this::handle);
		server.createContext("/lageplan/", this::handle);
		server.createContext("/networkmaps", this::handle);
		server.createContext("/traffic", this::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex);
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] out;
		String type = "application/json; charset=utf-8";
		if (path.endsWith(".png")) {
			out = tile(path);
			type = "image/png";
		} else if (path.equals("/livemap/trains")) {
			out = utf8(trains(params, System.currentTimeMillis()));
		} else if (path.equals("/livemap/route")) {
			out = utf8(route(params.get("trainid")));
		} else if (path.equals("/livemap/trainsearch")) {
			out = utf8(trainSearch(params.get("name"), params.get("time")));
		} else if (path.equals("/livemap/trainpos")) {
			out = utf8(trainPosition(params.get("trainlink"), System.currentTimeMillis()));
		} else if (path.equals("/locationlayers")) {
			out = utf8(locationLayers(params));
		} else if (path.startsWith("/lageplan/")) {
			out = utf8(lageplan(path.substring("/lageplan/".length())));
			type = "text/plain; charset=utf-8";
		} else if (path.equals("/networkmaps")) {
			out = utf8(networkMaps(host, params.get("lang")));
		} else {
			out = null;
		}
		JourneyPlannerServer.send(ex, type, out);
	}

	private static byte[] utf8(Object text) {
		return text == null ? null : text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The parameters of the query string and of a form body (the app posts the part after '?'). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			body.write(buf, 0, n);
		}
		String all = (query == null ? "" : query) + "&" + body.toString("UTF-8");
		for (String pair : all.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static int intParam(Map<String, String> params, String key, int otherwise) {
		String value = params.get(key);
		try {
			return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	// ---------------------------------------------------------------- live map

	/**
	 * The trains running at the given time whose position lies in the asked box (look_minx/maxx/miny/maxy,
	 * micro-degrees) and whose product class is in look_productclass (all when absent), each with its
	 * positions from a little before the time to some minutes after it.
	 */
	JsonObject trains(Map<String, String> params, long now) {
		int minX = intParam(params, "look_minx", Integer.MIN_VALUE);
		int maxX = intParam(params, "look_maxx", Integer.MAX_VALUE);
		int minY = intParam(params, "look_miny", Integer.MIN_VALUE);
		int maxY = intParam(params, "look_maxy", Integer.MAX_VALUE);
		int products = intParam(params, "look_productclass", -1);
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		JsonArray list = new JsonArray();
		for (JourneyPlannerServer.Trip trip : trips) {
			if ((trip.line.cls & products) == 0) {
				continue;
			}
			// a trip of today, or one of yesterday that runs past midnight
			for (int day = 0; day >= -1; day--) {
				long midnight = today.plusDays(day).atStartOfDay(zone).toInstant().toEpochMilli();
				long first = midnight + trip.times[0] * 60000L;
				long last = midnight + trip.times[trip.times.length - 1] * 60000L;
				if (now < first || now > last) {
					continue;
				}
				int[] here = position(trip, (now - midnight) / 60000.0);
				if (here[0] < minX || here[0] > maxX || here[1] < minY || here[1] > maxY) {
					continue;
				}
				list.add(train(trip, midnight, now, today.plusDays(day)));
			}
		}
		JsonObject look = new JsonObject();
		look.addProperty("time", now);
		look.add("trains", list);
		JsonObject reply = new JsonObject();
		reply.add("look", look);
		return reply;
	}

	private JsonObject train(JourneyPlannerServer.Trip trip, long midnight, long now, LocalDate date) {
		JourneyPlannerServer.Station origin = stations.get(trip.stops[0]);
		JourneyPlannerServer.Station destination = stations.get(trip.stops[trip.stops.length - 1]);
		JsonObject train = new JsonObject();
		train.addProperty("id", "T" + trip.index);
		train.addProperty("title", trip.line.name);
		train.addProperty("line", trip.line.name);
		train.addProperty("category", trip.line.name);
		train.addProperty("product", productGroup(trip.line.cls));
		train.addProperty("origin", origin.name);
		train.addProperty("destination", destination.name);
		train.addProperty("number", trip.number);
		// the run's name and direction, which head its stops
		train.addProperty("tripid", trip.line.name);
		train.addProperty("remark", destination.name);
		train.addProperty("deptime", String.format("%02d:%02d", trip.times[0] / 60 % 24, trip.times[0] % 60));
		train.addProperty("date", String.format("%02d.%02d.%02d", date.getDayOfMonth(), date.getMonthValue(), date.getYear() % 100));
		// the journey the app asks the journey planner for when it shows the train's stops
		train.addProperty("route", trip.jid(date.toString()));
		train.addProperty("rawdate", String.format("%02d.%02d.%04d", date.getDayOfMonth(), date.getMonthValue(), date.getYear()));
		JsonArray positions = new JsonArray();
		long start = now - SAMPLE_SECONDS * 1000L;
		for (int i = 0; i < SAMPLES; i++) {
			long t = start + i * SAMPLE_SECONDS * 1000L;
			double minutes = (t - midnight) / 60000.0;
			int[] at = position(trip, minutes);
			int[] next = position(trip, minutes + SAMPLE_SECONDS / 60.0);
			JsonObject p = new JsonObject();
			// the app counts time in local milliseconds (UTC milliseconds plus the zone's offset)
			p.addProperty("t", t + java.util.TimeZone.getDefault().getOffset(t));
			p.addProperty("x", at[0]);
			p.addProperty("y", at[1]);
			p.addProperty("speed", Math.round(metres(at, next) * 3.6 / SAMPLE_SECONDS));
			p.addProperty("state", 0);
			p.addProperty("delay", 0);
			positions.add(p);
		}
		train.add("positions", positions);
		return train;
	}

	/** The number of the product group that holds the product class, or -1. */
	private static int productGroup(int cls) {
		for (int n = 0; n < PRODUCT_GROUPS.length; n++) {
			if ((PRODUCT_GROUPS[n] & cls) != 0) {
				return n;
			}
		}
		return -1;
	}

	/** Where the trip is at the given minute of its day: between the two stops around it, in micro-degrees (x, y). */
	int[] position(JourneyPlannerServer.Trip trip, double minutes) {
		int n = trip.stops.length;
		if (minutes <= trip.times[0]) {
			return at(trip.stops[0]);
		}
		for (int i = 0; i + 1 < n; i++) {
			if (minutes <= trip.times[i + 1]) {
				int[] a = at(trip.stops[i]);
				int[] b = at(trip.stops[i + 1]);
				int span = trip.times[i + 1] - trip.times[i];
				double f = span == 0 ? 1 : (minutes - trip.times[i]) / span;
				return new int[] { (int) Math.round(a[0] + f * (b[0] - a[0])), (int) Math.round(a[1] + f * (b[1] - a[1])) };
			}
		}
		return at(trip.stops[n - 1]);
	}

	private int[] at(int stationId) {
		JourneyPlannerServer.Station s = stations.get(stationId);
		return new int[] { s.x, s.y };
	}

	private static double metres(int[] a, int[] b) {
		double x = Math.toRadians((b[0] - a[0]) / 1e6) * Math.cos(Math.toRadians((a[1] + b[1]) / 2e6));
		double y = Math.toRadians((b[1] - a[1]) / 1e6);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	/** The stops of a train's trip, {"stops":[{"x","y"},..]}; null (not found) for an unknown train. */
	JsonObject route(String trainId) {
		JourneyPlannerServer.Trip trip = tripOf(trainId);
		if (trip == null) {
			return null;
		}
		JsonArray stops = new JsonArray();
		for (int id : trip.stops) {
			JsonObject p = new JsonObject();
			p.addProperty("x", stations.get(id).x);
			p.addProperty("y", stations.get(id).y);
			stops.add(p);
		}
		JsonObject reply = new JsonObject();
		reply.add("stops", stops);
		return reply;
	}

	/**
	 * The trains of today whose own train number is the asked one and that run at
	 * or after the asked time (HH:MM), at most ten: {"suggestions":[{value, trainLink, dep, depTime, arr,
	 * arrTime}]}.
	 */
	JsonObject trainSearch(String name, String time) {
		String wanted = name == null ? "" : name.trim();
		int from = 0;
		if (time != null && time.matches("\\d{1,2}:\\d{2}")) {
			from = Integer.parseInt(time.substring(0, time.indexOf(':'))) * 60 + Integer.parseInt(time.substring(time.indexOf(':') + 1));
		}
		JsonArray suggestions = new JsonArray();
		for (JourneyPlannerServer.Trip trip : trips) {
			int last = trip.times[trip.times.length - 1];
			if (suggestions.size() < 10 && last >= from && wanted.equals(String.valueOf(trip.number))) {
				JsonObject item = new JsonObject();
				item.addProperty("value", trip.line.name + " \u2192 " + stations.get(trip.stops[trip.stops.length - 1]).name);
				item.addProperty("trainLink", "T" + trip.index);
				item.addProperty("dep", stations.get(trip.stops[0]).name);
				item.addProperty("depTime", String.format("%02d:%02d", trip.times[0] / 60 % 24, trip.times[0] % 60));
				item.addProperty("arr", stations.get(trip.stops[trip.stops.length - 1]).name);
				item.addProperty("arrTime", String.format("%02d:%02d", last / 60 % 24, last % 60));
				suggestions.add(item);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("suggestions", suggestions);
		return reply;
	}

	/** Where a train of today is at the given time: {"look":{"singletrain":[{"x","y"}]}}; null for an unknown train. */
	JsonObject trainPosition(String trainLink, long now) {
		JourneyPlannerServer.Trip trip = tripOf(trainLink);
		if (trip == null) {
			return null;
		}
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		int[] at = position(trip, (now - midnight) / 60000.0);
		JsonObject train = new JsonObject();
		train.addProperty("x", at[0]);
		train.addProperty("y", at[1]);
		JsonArray list = new JsonArray();
		list.add(train);
		JsonObject look = new JsonObject();
		look.add("singletrain", list);
		JsonObject reply = new JsonObject();
		reply.add("look", look);
		return reply;
	}

	private JourneyPlannerServer.Trip tripOf(String trainId) {
		if (trainId == null || !trainId.startsWith("T")) {
			return null;
		}
		try {
			int index = Integer.parseInt(trainId.substring(1));
			return index >= 0 && index < trips.size() ? trips.get(index) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- location layers

	/**
	 * The stations in the box (minx/maxx/miny/maxy, micro-degrees) served by one of the product
	 * classes of stopclass (all when 0 or absent), at most max of them: {"stops":[header, [x, y,
	 * priority, name, id, id, [classes], [[index, line, class], ..]], ..]}.
	 */
	JsonObject locationLayers(Map<String, String> params) {
		int minX = intParam(params, "minx", Integer.MIN_VALUE);
		int maxX = intParam(params, "maxx", Integer.MAX_VALUE);
		int minY = intParam(params, "miny", Integer.MIN_VALUE);
		int maxY = intParam(params, "maxy", Integer.MAX_VALUE);
		int classes = intParam(params, "stopclass", 0);
		int max = intParam(params, "max", Integer.MAX_VALUE);
		JsonArray stops = new JsonArray();
		JsonArray header = new JsonArray();
		header.add("x");
		header.add("y");
		header.add("prio");
		header.add("name");
		header.add("from");
		header.add("to");
		header.add("classes");
		header.add("lines");
		stops.add(header);
		for (JourneyPlannerServer.Station s : stations.values()) {
			if (stops.size() > max || s.x < minX || s.x > maxX || s.y < minY || s.y > maxY || (classes != 0 && (s.pCls & classes) == 0)) {
				continue;
			}
			JsonArray stop = new JsonArray();
			stop.add(s.x);
			stop.add(s.y);
			stop.add(Integer.bitCount(s.pCls) > 1 ? 6 : 1);
			stop.add(s.name);
			stop.add(s.id);
			stop.add(s.id);
			JsonArray classList = new JsonArray();
			JsonArray lineList = new JsonArray();
			java.util.Set<String> seen = new java.util.HashSet<String>();
			for (JourneyPlannerServer.Trip trip : trips) {
				for (int id : trip.stops) {
					if (id == s.id && seen.add(trip.line.name)) {
						if (!classList.contains(new com.google.gson.JsonPrimitive(trip.line.cls))) {
							classList.add(trip.line.cls);
						}
						JsonArray line = new JsonArray();
						line.add(lineList.size());
						line.add(trip.line.name);
						line.add(trip.line.cls);
						lineList.add(line);
					}
				}
			}
			stop.add(classList);
			stop.add(lineList);
			stops.add(stop);
		}
		JsonObject reply = new JsonObject();
		reply.add("stops", stops);
		return reply;
	}

	// ---------------------------------------------------------------- station plans

	/**
	 * The tile grid of a station plan, asked as <station id>/<level>/<zoom>: properties X1 (columns),
	 * Y1 (rows), TileUrl (below the plan server, with [TILENUMBER]) and Error (0, or 1 for an unknown
	 * station).
	 */
	String lageplan(String request) {
		String[] p = request.split("/");
		int zoom = p.length > 2 ? parseOr(p[2], 1) : 1;
		if (p.length < 2 || !stations.containsKey(parseOr(p[0], -1)) || zoom < 1) {
			return "Error=1\n";
		}
		int columns = Math.min(8, 1 << zoom);
		int rows = Math.max(1, columns / 2);
		return "X1=" + columns + "\nY1=" + rows + "\nTileUrl=" + p[0] + "/" + p[1] + "/" + zoom + "/tile_[TILENUMBER].png\nError=0\n";
	}

	private static int parseOr(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	// ---------------------------------------------------------------- network maps

	/** The index of the network maps: one a line of the timetable, named in the language asked (default "e"). */
	JsonArray networkMaps(String host, String lang) {
		JsonArray maps = new JsonArray();
		java.util.Set<String> seen = new java.util.LinkedHashSet<String>();
		for (JourneyPlannerServer.Trip trip : trips) {
			if (seen.add(trip.line.name)) {
				String key = "line" + seen.size();
				JsonObject name = new JsonObject();
				name.addProperty(lang != null ? lang : "e", trip.line.name);
				JsonObject map = new JsonObject();
				map.addProperty("key", key);
				map.add("name", name);
				map.addProperty("uri", host + "/networkmaps/" + key);
				maps.add(map);
			}
		}
		return maps;
	}

	// ---------------------------------------------------------------- tiles

	/** A plain tile: a light blue square with a darker edge. */
	static byte[] tile(String path) throws IOException {
		int[] rgb = new int[TILE_SIZE * TILE_SIZE];
		for (int y = 0; y < TILE_SIZE; y++) {
			for (int x = 0; x < TILE_SIZE; x++) {
				boolean edge = x == 0 || y == 0 || x == TILE_SIZE - 1 || y == TILE_SIZE - 1;
				rgb[y * TILE_SIZE + x] = edge ? TILE_EDGE : TILE_COLOUR;
			}
		}
		return png(TILE_SIZE, TILE_SIZE, rgb);
	}

	/** Encodes RGB pixels as a PNG image (8 bits a channel, no filter). */
	static byte[] png(int width, int height, int[] rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			deflate.write(0);
			for (int x = 0; x < width; x++) {
				int c = rgb[y * width + x];
				deflate.write(c >> 16 & 0xFF);
				deflate.write(c >> 8 & 0xFF);
				deflate.write(c & 0xFF);
			}
		}
		deflate.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
