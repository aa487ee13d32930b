/*
 * Stand-in for the journey planner server that the app asks with its JSON "HCI" requests (config keys
 * URL_HCI_SERVER / URL_LOCATION_SERVER with URL_HCI_DOCUMENT). That server can't be had, so this small one
 * answers the service methods the app calls (LocMatch, LocGeoPos, StationBoard, TripSearch with earlier/later
 * paging, JourneyDetails, GisRoute), each computed from the request and its own timetable file (timetable.txt
 * beside this file). It listens on localhost, port 8089 by default, and takes the JSON request as the body of a
 * POST to /hci. Written from the app's own request builders and parsers (de.talnolor.hci).
 */
package de.talnolor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class JourneyPlannerServer {

	/** The port that the configuration names (system property stubserver.port where a run moves it). */
	public static final int DEFAULT_PORT = Integer.getInteger("stubserver.port", 8089);
	/** The path the app posts to (config URL_HCI_DOCUMENT, on URL_HCI_SERVER and URL_LOCATION_SERVER). */
	public static final String PATH = "/hci";
	private static final int INF = Integer.MAX_VALUE / 2;
	private static final int MAX_RIDES = 4;

	private final List<Station> stations = new ArrayList<Station>();
	private final Map<Integer, Station> stationById = new HashMap<Integer, Station>();
	private final List<Line> lines = new ArrayList<Line>();
	private final List<Trip> trips = new ArrayList<Trip>();
	private final List<int[]> walks = new ArrayList<int[]>();
	private int changeMinutes = 5;
	private Places places;
	private final AtomicInteger sessions = new AtomicInteger();
	private HttpServer server;

	/** Reads the timetable from the stream (UTF-8 plain text, see timetable.txt). */
	public JourneyPlannerServer(InputStream timetable) throws IOException {
		readTimetable(new BufferedReader(new InputStreamReader(timetable, StandardCharsets.UTF_8)));
		places = new Places(stations);
	}

	/** Reads its own timetable: system property stubserver.timetable, else timetable.txt on the classpath or in stubs/. */
	public JourneyPlannerServer() throws IOException {
		this(openTimetable());
	}

	private static InputStream openTimetable() throws IOException {
		String name = System.getProperty("stubserver.timetable");
		if (name != null) {
			return new FileInputStream(name);
		}
		InputStream in = JourneyPlannerServer.class.getResourceAsStream("timetable.txt");
		if (in != null) {
			return in;
		}
		return new FileInputStream(new File("stubs/de/talnolor/stubserver/timetable.txt"));
	}

	/** Starts listening on localhost; port 0 takes a free one. Returns the port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		addTo(server);
		new MapDataServer(stationById, trips).addTo(server);
		new NewsServer().addTo(server);
		new TrainSearchServer(stationById, trips).addTo(server);
		new PushServer().addTo(server);
		new MatchMeServer(stationById, trips).addTo(server);
		new StoredConnectionServer(this, stationById, trips).addTo(server);
		new ConfigServer().addTo(server);
		server.start();
		return server.getAddress().getPort();
	}

	/** Serves the requests at PATH of the given server, which other stand-ins on the same port may share. */
	public void addTo(HttpServer httpServer) {
		httpServer.createContext(PATH, this::handle);
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		JourneyPlannerServer s = new JourneyPlannerServer();
		System.out.println("journey planner stand-in on http://localhost:" + s.start(port) + PATH);
	}

	// ---------------------------------------------------------------- timetable

	static class Station {
		int id;
		String name;
		int x, y; // micro-degrees: x longitude, y latitude
		int pCls;
	}

	static class Line {
		String name;
		int cls;
		int[] stops;
		int[] offsets;
		String[] platforms;
	}

	static class Trip {
		int index;
		Line line;
		int dir;
		int start;
		/** the run's own train number (see timetable.txt) */
		int number;
		int[] stops;
		int[] times;
		String[] platforms;

		String jid(String date) {
			return "J|" + key(line) + "|" + dir + "|" + start + "|" + date;
		}

		private static String key(Line l) {
			return l.name.replace('|', ' ');
		}
	}

	private void readTimetable(BufferedReader in) throws IOException {
		String row;
		while ((row = in.readLine()) != null) {
			row = row.trim();
			if (row.isEmpty() || row.startsWith("#")) {
				continue;
			}
			int sp = row.indexOf(' ');
			String kind = row.substring(0, sp);
			String[] f = row.substring(sp + 1).split("\\|");
			if (kind.equals("station")) {
				Station s = new Station();
				s.id = Integer.parseInt(f[0].trim());
				s.name = f[1].trim();
				s.x = (int) Math.round(Double.parseDouble(f[2].trim()) * 1e6);
				s.y = (int) Math.round(Double.parseDouble(f[3].trim()) * 1e6);
				stations.add(s);
				stationById.put(s.id, s);
			} else if (kind.equals("line")) {
				Line l = new Line();
				l.name = f[0].trim();
				l.cls = Integer.parseInt(f[1].trim());
				String[] st = f[2].trim().split("\\s+");
				l.stops = new int[st.length];
				l.offsets = new int[st.length];
				l.platforms = new String[st.length];
				for (int i = 0; i < st.length; i++) {
					String[] p = st[i].split("/", 2);
					String[] a = p[0].split("@");
					l.stops[i] = Integer.parseInt(a[0]);
					l.offsets[i] = Integer.parseInt(a[1]);
					l.platforms[i] = p.length > 1 ? p[1] : null;
					stationById.get(l.stops[i]).pCls |= l.cls;
				}
				lines.add(l);
				int number = f.length > 4 ? Integer.parseInt(f[4].trim()) : 1;
				for (int start : departures(f[3].trim())) {
					addTrip(l, 0, start).number = number++;
					addTrip(l, 1, start).number = number++;
				}
			} else if (kind.equals("walk")) {
				walks.add(new int[] { Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()) });
			} else if (kind.equals("change")) {
				changeMinutes = Integer.parseInt(f[0].trim());
			}
		}
		in.close();
	}

	private static List<Integer> departures(String spec) {
		List<Integer> times = new ArrayList<Integer>();
		for (String tok : spec.split("\\s+")) {
			int dash = tok.indexOf('-');
			if (dash < 0) {
				times.add(parseTime(tok));
			} else {
				int slash = tok.indexOf('/');
				int every = Integer.parseInt(tok.substring(slash + 1));
				for (int t = parseTime(tok.substring(0, dash)); t <= parseTime(tok.substring(dash + 1, slash)); t += every) {
					times.add(t);
				}
			}
		}
		return times;
	}

	private Trip addTrip(Line l, int dir, int start) {
		Trip t = new Trip();
		int n = l.stops.length;
		t.index = trips.size();
		t.line = l;
		t.dir = dir;
		t.start = start;
		t.stops = new int[n];
		t.times = new int[n];
		t.platforms = new String[n];
		for (int i = 0; i < n; i++) {
			int k = dir == 0 ? i : n - 1 - i;
			t.stops[i] = l.stops[k];
			t.times[i] = start + (dir == 0 ? l.offsets[k] : l.offsets[n - 1] - l.offsets[k]);
			t.platforms[i] = l.platforms[k];
		}
		trips.add(t);
		return t;
	}

	private Trip tripOf(String jid) {
		String[] p = jid.split("\\|");
		if (p.length != 5 || !p[0].equals("J")) {
			return null;
		}
		for (Trip t : trips) {
			if (Trip.key(t.line).equals(p[1]) && String.valueOf(t.dir).equals(p[2]) && String.valueOf(t.start).equals(p[3])) {
				return t;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		JsonObject reply = answer(decode(body));
		send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the answer of the stand-in servers with its content type; none (null) is "404 not found". */
	static void send(HttpExchange ex, String type, byte[] out) throws IOException {
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** The app's body bytes are UTF-8 or ISO-8859-1. */
	private static String decode(byte[] body) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
		} catch (CharacterCodingException e) {
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	/** Answers one request envelope: one result frame per request frame. */
	JsonObject answer(String json) {
		JsonObject reply = new JsonObject();
		JsonObject req;
		try {
			req = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			reply.addProperty("err", "PARSE");
			reply.add("svcResL", new JsonArray());
			return reply;
		}
		String id = str(req, "id");
		reply.addProperty("id", id != null ? id : "S" + sessions.incrementAndGet());
		if (req.has("ver")) {
			reply.add("ver", req.get("ver"));
		}
		if (req.has("lang")) {
			reply.add("lang", req.get("lang"));
		}
		String lang = str(req, "lang");
		reply.addProperty("err", "OK");
		JsonArray resL = new JsonArray();
		JsonArray reqL = req.has("svcReqL") ? req.getAsJsonArray("svcReqL") : new JsonArray();
		for (JsonElement e : reqL) {
			JsonObject frame = e.getAsJsonObject();
			String meth = str(frame, "meth");
			JsonObject r = frame.has("req") ? frame.getAsJsonObject("req") : new JsonObject();
			JsonObject res = new JsonObject();
			JsonObject out = new JsonObject();
			out.addProperty("meth", meth);
			String err;
			try {
				err = service(meth, r, res, lang);
			} catch (RuntimeException ex) {
				err = "PARAMETER";
			}
			out.addProperty("err", err);
			if (err.equals("OK")) {
				out.add("res", res);
			}
			resL.add(out);
		}
		if (resL.size() == 0) {
			reply.addProperty("err", "PARSE");
		}
		reply.add("svcResL", resL);
		return reply;
	}

	private String service(String meth, JsonObject r, JsonObject res, String lang) {
		if ("LocMatch".equals(meth)) {
			return locMatch(r, res);
		} else if ("LocGeoPos".equals(meth)) {
			return locGeoPos(r, res);
		} else if ("StationBoard".equals(meth)) {
			return stationBoard(r, res);
		} else if ("TripSearch".equals(meth)) {
			return tripSearch(r, res, lang);
		} else if ("JourneyDetails".equals(meth)) {
			return journeyDetails(r, res);
		} else if ("GisRoute".equals(meth)) {
			return gisRoute(r, res);
		}
		return "METHOD";
	}

	// ---------------------------------------------------------------- LocMatch, LocGeoPos

	private String locMatch(JsonObject r, JsonObject res) {
		JsonObject input = r.getAsJsonObject("input");
		JsonObject loc = input.getAsJsonObject("loc");
		String type = str(loc, "type");
		int max = input.has("maxLoc") ? input.get("maxLoc").getAsInt() : 30;
		String q = norm(str(loc, "name") == null ? "" : str(loc, "name").replace("?", "").replace("*", ""));
		List<Station> hits = new ArrayList<Station>();
		if (!q.isEmpty() && (type == null || type.equals("ALL") || type.contains("S"))) {
			for (Station s : stations) {
				if (norm(s.name).contains(q)) {
					hits.add(s);
				}
			}
		}
		hits.sort(Comparator.comparingInt((Station s) -> norm(s.name).equals(q) ? 0 : norm(s.name).startsWith(q) ? 1 : 2)
				.thenComparing(s -> s.name));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (Station s : hits) {
			found.add(location(s, 0));
		}
		// then the addresses and POIs of the asked type
		found.addAll(places.matching(q, type, JourneyPlannerServer::norm));
		JsonArray locL = new JsonArray();
		for (int i = 0; i < found.size() && i < max; i++) {
			locL.add(found.get(i));
		}
		JsonObject match = new JsonObject();
		match.add("locL", locL);
		res.add("match", match);
		return "OK";
	}

	/**
	 * The locations in a ring or rectangle, nearest to its centre first: stations, and the addresses and POIs
	 * (of the asked categories) where the request's type asks for them (stations where it names none).
	 */
	private String locGeoPos(JsonObject r, JsonObject res) {
		int max = r.has("maxLoc") ? r.get("maxLoc").getAsInt() : 1000;
		String type = str(r, "type") == null ? "S" : str(r, "type");
		int cx, cy;
		java.util.function.BiPredicate<Integer, Integer> inside;
		if (r.has("ring")) {
			JsonObject ring = r.getAsJsonObject("ring");
			JsonObject c = ring.getAsJsonObject("cCrd");
			cx = c.get("x").getAsInt();
			cy = c.get("y").getAsInt();
			int maxDist = ring.has("maxDist") ? ring.get("maxDist").getAsInt() : -1;
			int minDist = ring.has("minDist") ? ring.get("minDist").getAsInt() : 0;
			final int rx = cx, ry = cy;
			inside = (x, y) -> distance(rx, ry, x, y) >= minDist && (maxDist < 0 || distance(rx, ry, x, y) <= maxDist);
		} else {
			JsonObject rect = r.getAsJsonObject("rect");
			JsonObject ll = rect.getAsJsonObject("llCrd");
			JsonObject ur = rect.getAsJsonObject("urCrd");
			int x1 = Math.min(ll.get("x").getAsInt(), ur.get("x").getAsInt());
			int x2 = Math.max(ll.get("x").getAsInt(), ur.get("x").getAsInt());
			int y1 = Math.min(ll.get("y").getAsInt(), ur.get("y").getAsInt());
			int y2 = Math.max(ll.get("y").getAsInt(), ur.get("y").getAsInt());
			cx = x1 + (x2 - x1) / 2;
			cy = y1 + (y2 - y1) / 2;
			inside = (x, y) -> x >= x1 && x <= x2 && y >= y1 && y <= y2;
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		if (type.equals("ALL") || type.contains("S")) {
			for (Station s : stations) {
				if (inside.test(s.x, s.y)) {
					found.add(location(s, distance(cx, cy, s.x, s.y)));
				}
			}
		}
		found.addAll(places.around(cx, cy, inside, type, str(r, "cat")));
		found.sort(Comparator.comparingInt(o -> o.get("dist").getAsInt()));
		JsonArray locL = new JsonArray();
		for (int i = 0; i < found.size() && i < max; i++) {
			locL.add(found.get(i));
		}
		res.add("locL", locL);
		return "OK";
	}

	private JsonObject location(Station s, int dist) {
		JsonObject o = new JsonObject();
		o.addProperty("lid", lid(s));
		o.addProperty("type", "S");
		o.addProperty("name", s.name);
		o.addProperty("extId", String.valueOf(s.id));
		o.addProperty("state", "F");
		o.add("crd", crd(s));
		o.addProperty("pCls", s.pCls);
		o.addProperty("dist", dist);
		return o;
	}

	private static String lid(Station s) {
		return "A=1@O=" + s.name + "@X=" + s.x + "@Y=" + s.y + "@L=" + s.id + "@";
	}

	private static JsonObject crd(Station s) {
		JsonObject c = new JsonObject();
		c.addProperty("x", s.x);
		c.addProperty("y", s.y);
		return c;
	}

	/** The station a location of a request names: by the L= part of its lid, or by its extId. */
	private Station station(JsonObject loc) {
		if (loc == null) {
			return null;
		}
		String lid = str(loc, "lid");
		String id = str(loc, "extId");
		if (lid != null) {
			for (String part : lid.split("@")) {
				if (part.startsWith("L=")) {
					id = part.substring(2);
				}
			}
		}
		try {
			return id == null ? null : stationById.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- StationBoard

	private String stationBoard(JsonObject r, JsonObject res) {
		Station st = station(r.getAsJsonObject("stbLoc"));
		if (st == null) {
			return "LOCATION";
		}
		Station dir = station(r.getAsJsonObject("dirLoc"));
		boolean dep = !"ARR".equals(str(r, "type"));
		LocalDate date;
		int time;
		try {
			date = LocalDate.parse(str(r, "date"));
			time = parseTime(str(r, "time"));
		} catch (RuntimeException e) {
			return "DATE_TIME";
		}
		int dur = r.has("dur") ? r.get("dur").getAsInt() : 0;
		int max = r.has("maxJny") && r.get("maxJny").getAsInt() > 0 ? r.get("maxJny").getAsInt() : 50;
		String bits = productBits(r.getAsJsonArray("jnyFltrL"));
		Common common = new Common();
		common.loc(st);
		List<long[]> calls = boardCalls(st, dir, dep, time, dur, bits);
		JsonArray jnyL = new JsonArray();
		for (int k = 0; k < calls.size() && k < max; k++) {
			Trip t = trips.get((int) calls.get(k)[1]);
			int i = (int) calls.get(k)[2];
			String d = date.plusDays(calls.get(k)[3]).toString();
			JsonObject j = new JsonObject();
			j.addProperty("jid", t.jid(d));
			j.addProperty("date", d);
			j.addProperty("prodX", common.prod(t.line));
			// departures name where the trip goes, arrivals where it comes from
			j.addProperty("dirTxt", stationById.get(t.stops[dep ? t.stops.length - 1 : 0]).name);
			j.add("stbStop", stop(common, t, i));
			jnyL.add(j);
		}
		res.add("common", common.json());
		res.add("jnyL", jnyL);
		return "OK";
	}

	/** Every trip calling at the station (leaving it, or arriving at it; through dir if given) from the time on, the asked day and the next: {minute, trip, stop index, day}, by time. */
	List<long[]> boardCalls(Station st, Station dir, boolean dep, int time, int dur, String bits) {
		List<long[]> calls = new ArrayList<long[]>();
		for (int day = 0; day <= 1; day++) {
			for (Trip t : trips) {
				if (!allowed(t, bits)) {
					continue;
				}
				for (int i = 0; i < t.stops.length; i++) {
					if (t.stops[i] != st.id || (dep ? i == t.stops.length - 1 : i == 0)) {
						continue;
					}
					if (dir != null && !passes(t, dir.id, dep ? i + 1 : 0, dep ? t.stops.length : i)) {
						continue;
					}
					int at = day * 1440 + t.times[i];
					if (at >= time && (dur <= 0 || at <= time + dur)) {
						calls.add(new long[] { at, t.index, i, day });
					}
				}
			}
		}
		calls.sort(Comparator.comparingLong((long[] c) -> c[0]).thenComparingLong(c -> c[1]));
		return calls;
	}

	private static boolean passes(Trip t, int id, int from, int to) {
		for (int k = from; k < to; k++) {
			if (t.stops[k] == id) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- JourneyDetails

	private String journeyDetails(JsonObject r, JsonObject res) {
		String jid = str(r, "jid");
		Trip t = jid == null ? null : tripOf(jid);
		if (t == null) {
			return "PARAMETER";
		}
		String date = jid.substring(jid.lastIndexOf('|') + 1);
		Common common = new Common();
		JsonObject j = new JsonObject();
		j.addProperty("jid", jid);
		j.addProperty("date", date);
		j.addProperty("prodX", common.prod(t.line));
		j.addProperty("dirTxt", stationById.get(t.stops[t.stops.length - 1]).name);
		JsonArray stopL = new JsonArray();
		for (int i = 0; i < t.stops.length; i++) {
			stopL.add(stop(common, t, i));
		}
		j.add("stopL", stopL);
		j.add("poly", poly(t, 0, t.stops.length - 1));
		res.add("common", common.json());
		res.add("journey", j);
		return "OK";
	}

	// ---------------------------------------------------------------- GisRoute

	/** The route line of a footpath that a trip search handed out (its gis ctx: G|from id|to id|departure). */
	private String gisRoute(JsonObject r, JsonObject res) {
		String ctx = str(r, "gisCtx");
		String[] p = ctx == null ? new String[0] : ctx.split("\\|");
		Station a = p.length == 4 ? stationById.get(Integer.valueOf(p[1])) : null;
		Station b = p.length == 4 ? stationById.get(Integer.valueOf(p[2])) : null;
		if (a == null || b == null) {
			return "CONTEXT";
		}
		int depart = Integer.parseInt(p[3]);
		int minutes = walkMinutes(a.id, b.id);
		Common common = new Common();
		JsonObject sec = new JsonObject();
		sec.addProperty("type", "WALK");
		sec.add("dep", timeAt(common.loc(a), "d", depart));
		sec.add("arr", timeAt(common.loc(b), "a", depart + minutes));
		// the line goes along the longitude first, then along the latitude, so it has one turn
		int[][] pts = a.x == b.x || a.y == b.y ? new int[][] { { a.x, a.y }, { b.x, b.y } }
				: new int[][] { { a.x, a.y }, { b.x, a.y }, { b.x, b.y } };
		JsonArray segL = new JsonArray();
		for (int i = 0; i + 1 < pts.length; i++) {
			JsonObject seg = new JsonObject();
			String man = "FR";
			if (i > 0) {
				long cross = (long) (pts[i][0] - pts[i - 1][0]) * (pts[i + 1][1] - pts[i][1])
						- (long) (pts[i][1] - pts[i - 1][1]) * (pts[i + 1][0] - pts[i][0]);
				man = cross > 0 ? "LE" : "RI";
			}
			seg.addProperty("man", man);
			seg.addProperty("name", i == 0 ? a.name : b.name);
			seg.addProperty("polyS", i);
			seg.addProperty("polyE", i + 1);
			seg.addProperty("dist", distance(pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1]));
			segL.add(seg);
		}
		JsonObject gis = new JsonObject();
		gis.add("segL", segL);
		JsonObject poly = new JsonObject();
		poly.addProperty("crdEncYX", encode(pts));
		gis.add("poly", poly);
		gis.addProperty("durS", time(minutes));
		gis.addProperty("dist", distance(a.x, a.y, b.x, b.y));
		gis.addProperty("ctx", ctx);
		sec.add("gis", gis);
		JsonArray secL = new JsonArray();
		secL.add(sec);
		JsonObject con = new JsonObject();
		con.addProperty("cid", "G-0");
		con.addProperty("dur", time(minutes));
		con.add("secL", secL);
		JsonArray conL = new JsonArray();
		conL.add(con);
		res.add("common", common.json());
		res.add("conL", conL);
		return "OK";
	}

	private int walkMinutes(int a, int b) {
		for (int[] w : walks) {
			if ((w[0] == a && w[1] == b) || (w[0] == b && w[1] == a)) {
				return w[2];
			}
		}
		Station s = stationById.get(a), t = stationById.get(b);
		return Math.max(1, distance(s.x, s.y, t.x, t.y) / 80);
	}

	// ---------------------------------------------------------------- TripSearch

	/** One part of a connection: a ride on a trip from stop index a to b, or a walk (trip null) between two stations. */
	static class Leg {
		Trip trip;
		int a, b;
		int from, to;
		int dep, arr;
	}

	static class Journey {
		List<Leg> legs = new ArrayList<Leg>();
		LocalDate date;

		int dep() {
			return legs.get(0).dep;
		}

		int arr() {
			return legs.get(legs.size() - 1).arr;
		}

		int rides() {
			int n = 0;
			for (Leg l : legs) {
				n += l.trip != null ? 1 : 0;
			}
			return n;
		}
	}

	private String tripSearch(JsonObject r, JsonObject res, String lang) {
		// a place it can't find: the service error whose text the app has ("a station is not known")
		Station from = station(first(r.getAsJsonArray("depLocL")));
		if (from == null) {
			return "H9360";
		}
		Station to = station(first(r.getAsJsonArray("arrLocL")));
		if (to == null) {
			return "H9360";
		}
		List<Integer> points = new ArrayList<Integer>();
		points.add(from.id);
		if (r.has("viaLocL")) {
			for (JsonElement v : r.getAsJsonArray("viaLocL")) {
				Station via = station(v.getAsJsonObject());
				if (via == null) {
					return "H9360";
				}
				points.add(via.id);
			}
		}
		points.add(to.id);
		if (from == to) {
			return "H895";
		}
		int maxChg = r.has("maxChg") ? r.get("maxChg").getAsInt() : 1000;
		int chg = r.has("minChgTime") && r.get("minChgTime").getAsInt() > 0 ? r.get("minChgTime").getAsInt() : changeMinutes;
		int n = r.has("numF") && r.get("numF").getAsInt() > 0 ? r.get("numF").getAsInt() : 3;
		String bits = productBits(r.getAsJsonArray("jnyFltrL"));
		boolean frwd = !r.has("frwd") || r.get("frwd").getAsBoolean();

		// the paging context, else the asked date and time
		String ctx = str(r, "ctxScr");
		String mode;
		LocalDate date;
		int time;
		try {
			if (ctx != null && !ctx.equals("1")) {
				String[] c = ctx.split("\\|");
				if (c.length != 3 || !(c[0].equals("A") || c[0].equals("B"))) {
					return "CONTEXT";
				}
				mode = c[0];
				date = LocalDate.parse(c[1]);
				time = Integer.parseInt(c[2]);
			} else {
				mode = frwd ? "A" : "R";
				date = LocalDate.parse(str(r, "outDate"));
				time = parseTime(str(r, "outTime"));
			}
		} catch (RuntimeException e) {
			return "DATE_TIME";
		}

		// the same timetable runs every day, so one day's connections serve every date
		List<Journey> day = dayJourneys(points, Math.min(maxChg, MAX_RIDES - 1), chg, bits);
		List<Journey> page = new ArrayList<Journey>();
		if (mode.equals("A")) {
			// leaving at or after the time; the next day if this one has too few
			for (int d = 0; d <= 1 && page.size() < n; d++) {
				for (Journey j : day) {
					if (page.size() < n && (d > 0 || j.dep() >= time)) {
						page.add(dated(j, date.plusDays(d)));
					}
				}
			}
		} else {
			// leaving before the time (mode B), or arriving at or before it (R); the day before if too few
			for (int d = 0; d <= 1 && page.size() < n; d++) {
				for (int k = day.size() - 1; k >= 0 && page.size() < n; k--) {
					Journey j = day.get(k);
					if (d > 0 || (mode.equals("B") ? j.dep() < time : j.arr() <= time)) {
						page.add(0, dated(j, date.minusDays(d)));
					}
				}
			}
		}
		if (page.isEmpty()) {
			return "H890";
		}

		Common common = new Common();
		LocalDate fpB = LocalDate.of(date.getYear(), 1, 1);
		LocalDate fpE = LocalDate.of(date.getYear(), 12, 31);
		StringBuilder sDaysB = new StringBuilder();
		for (int i = 0; i < (fpE.getDayOfYear() + 3) / 4; i++) {
			sDaysB.append('F');
		}
		JsonArray outConL = new JsonArray();
		for (int c = 0; c < page.size(); c++) {
			Journey j = page.get(c);
			JsonObject con = new JsonObject();
			con.addProperty("cid", "C-" + c);
			con.addProperty("date", j.date.toString());
			con.addProperty("dur", time(j.arr() - j.dep()));
			con.addProperty("chg", Math.max(0, j.rides() - 1));
			JsonObject sDays = new JsonObject();
			sDays.addProperty("sDaysR", "deu".equals(lang) ? "täglich" : "daily");
			sDays.addProperty("sDaysB", sDaysB.toString());
			con.add("sDays", sDays);
			con.add("dep", timeAt(common.loc(stationById.get(j.legs.get(0).from)), "d", j.dep()));
			con.add("arr", timeAt(common.loc(stationById.get(j.legs.get(j.legs.size() - 1).to)), "a", j.arr()));
			JsonArray secL = new JsonArray();
			for (Leg l : j.legs) {
				secL.add(section(common, l, j.date.toString()));
			}
			con.add("secL", secL);
			if (r.has("getTariff") && r.get("getTariff").getAsBoolean()) {
				con.add("trfRes", tariff(j));
			}
			outConL.add(con);
		}
		Journey firstJ = page.get(0), lastJ = page.get(page.size() - 1);
		res.add("common", common.json());
		res.add("outConL", outConL);
		res.addProperty("outCtxScrF", "A|" + lastJ.date + "|" + (lastJ.dep() + 1));
		res.addProperty("outCtxScrB", "B|" + firstJ.date + "|" + firstJ.dep());
		res.addProperty("fpB", fpB.toString());
		res.addProperty("fpE", fpE.toString());
		return "OK";
	}

	/** The fares of a connection: a single ticket priced by the minutes spent riding (walks are free). */
	private static JsonObject tariff(Journey j) {
		int minutes = 0;
		for (Leg l : j.legs) {
			if (l.trip != null) {
				minutes += l.arr - l.dep;
			}
		}
		JsonArray fareL = new JsonArray();
		fareL.add(fare("2nd class", 150 + 10 * minutes));
		fareL.add(fare("1st class", (150 + 10 * minutes) * 8 / 5));
		JsonObject fareSet = new JsonObject();
		fareSet.addProperty("name", "Single ticket");
		fareSet.add("fareL", fareL);
		JsonArray fareSetL = new JsonArray();
		fareSetL.add(fareSet);
		JsonObject trfRes = new JsonObject();
		trfRes.add("fareSetL", fareSetL);
		return trfRes;
	}

	private static JsonObject fare(String name, int cents) {
		JsonObject fare = new JsonObject();
		fare.addProperty("name", name);
		fare.addProperty("prc", cents);
		fare.addProperty("cur", "EUR");
		return fare;
	}

	private static Journey dated(Journey j, LocalDate date) {
		Journey d = new Journey();
		d.legs = j.legs;
		d.date = date;
		return d;
	}

	private JsonObject section(Common common, Leg l, String date) {
		JsonObject sec = new JsonObject();
		Station a = stationById.get(l.from), b = stationById.get(l.to);
		JsonObject dep = timeAt(common.loc(a), "d", l.dep);
		JsonObject arr = timeAt(common.loc(b), "a", l.arr);
		if (l.trip == null) {
			sec.addProperty("type", "WALK");
			sec.add("dep", dep);
			sec.add("arr", arr);
			JsonObject gis = new JsonObject();
			gis.addProperty("ctx", "G|" + a.id + "|" + b.id + "|" + l.dep);
			gis.addProperty("dist", distance(a.x, a.y, b.x, b.y));
			gis.addProperty("durS", time(l.arr - l.dep));
			sec.add("gis", gis);
			return sec;
		}
		Trip t = l.trip;
		if (t.platforms[l.a] != null) {
			dep.addProperty("dPlatfS", t.platforms[l.a]);
		}
		if (t.platforms[l.b] != null) {
			arr.addProperty("aPlatfS", t.platforms[l.b]);
		}
		sec.addProperty("type", "JNY");
		sec.add("dep", dep);
		sec.add("arr", arr);
		JsonObject jny = new JsonObject();
		jny.addProperty("jid", t.jid(date));
		jny.addProperty("date", date);
		jny.addProperty("prodX", common.prod(t.line));
		jny.addProperty("dirTxt", stationById.get(t.stops[t.stops.length - 1]).name);
		JsonArray stopL = new JsonArray();
		for (int i = l.a; i <= l.b; i++) {
			JsonObject s = stop(common, t, i);
			if (i == l.a) {
				s.remove("aTimeS");
				s.remove("aPlatfS");
			}
			if (i == l.b) {
				s.remove("dTimeS");
				s.remove("dPlatfS");
			}
			stopL.add(s);
		}
		jny.add("stopL", stopL);
		jny.add("poly", poly(t, l.a, l.b));
		sec.add("jny", jny);
		return sec;
	}

	/**
	 * The connections of one day, by departure: for each departure time at the start, the earliest arrival
	 * through all the points; one that leaves earlier and arrives no earlier than another is dropped.
	 */
	List<Journey> dayJourneys(List<Integer> points, int maxChg, int chg, String bits) {
		TreeSet<Integer> events = new TreeSet<Integer>();
		int origin = points.get(0);
		for (Trip t : trips) {
			for (int i = 0; i + 1 < t.stops.length; i++) {
				if (t.stops[i] == origin) {
					events.add(t.times[i]);
				}
				for (int[] w : walks) {
					if ((w[0] == origin && w[1] == t.stops[i]) || (w[1] == origin && w[0] == t.stops[i])) {
						events.add(t.times[i] - w[2]);
					}
				}
			}
		}
		List<Journey> list = new ArrayList<Journey>();
		for (int d : events) {
			Journey j = plan(points, d, maxChg, chg, bits);
			if (j == null) {
				continue;
			}
			while (!list.isEmpty() && list.get(list.size() - 1).dep() <= j.dep() && list.get(list.size() - 1).arr() >= j.arr()) {
				list.remove(list.size() - 1);
			}
			if (list.isEmpty() || list.get(list.size() - 1).arr() < j.arr()) {
				list.add(j);
			}
		}
		return list;
	}

	/** The earliest arrival leaving the first point at or after the time, through the points in order. */
	private Journey plan(List<Integer> points, int time, int maxChg, int chg, String bits) {
		Journey j = new Journey();
		Trip last = null;
		for (int p = 0; p + 1 < points.size(); p++) {
			List<Leg> part = earliest(points.get(p), points.get(p + 1), time, last, maxChg + 1, chg, bits);
			if (part == null) {
				return null;
			}
			for (Leg l : part) {
				Leg prev = j.legs.isEmpty() ? null : j.legs.get(j.legs.size() - 1);
				if (prev != null && prev.trip != null && prev.trip == l.trip) {
					prev.b = l.b; // staying on the same train through a via
					prev.to = l.to;
					prev.arr = l.arr;
				} else {
					j.legs.add(l);
				}
			}
			Leg end = j.legs.get(j.legs.size() - 1);
			time = end.arr;
			last = end.trip;
		}
		if (j.rides() - 1 > maxChg) {
			return null;
		}
		// a walk to the first train leaves just in time for it
		if (j.legs.size() > 1 && j.legs.get(0).trip == null) {
			Leg w = j.legs.get(0);
			int len = w.arr - w.dep;
			w.arr = j.legs.get(1).dep;
			w.dep = w.arr - len;
		}
		return j;
	}

	/**
	 * Earliest arrival from one station to another leaving at or after the time, in rounds of one ride each
	 * (with footpaths after a ride and at the start). A train is boarded after the change time, except the one
	 * we are on (onTrip). Gives the legs, at least one ride, or null.
	 */
	private List<Leg> earliest(int from, int to, int time, Trip onTrip, int maxRides, int chg, String bits) {
		Map<Integer, Integer> idx = new HashMap<Integer, Integer>();
		for (int i = 0; i < stations.size(); i++) {
			idx.put(stations.get(i).id, i);
		}
		int ns = stations.size();
		int[][] arr = new int[maxRides + 1][ns];
		Leg[][] parent = new Leg[maxRides + 1][ns];
		for (int[] a : arr) {
			java.util.Arrays.fill(a, INF);
		}
		arr[0][idx.get(from)] = time;
		for (int[] w : walks) {
			int other = w[0] == from ? w[1] : w[1] == from ? w[0] : -1;
			if (other >= 0) {
				arr[0][idx.get(other)] = time + w[2];
				parent[0][idx.get(other)] = walk(from, other, time, w[2]);
			}
		}
		int bestK = -1;
		for (int k = 1; k <= maxRides; k++) {
			for (Trip t : trips) {
				if (!allowed(t, bits)) {
					continue;
				}
				int board = -1;
				for (int i = 0; i < t.stops.length; i++) {
					int s = idx.get(t.stops[i]);
					if (board >= 0 && t.times[i] < arr[k][s]) {
						arr[k][s] = t.times[i];
						Leg l = new Leg();
						l.trip = t;
						l.a = board;
						l.b = i;
						l.from = t.stops[board];
						l.to = t.stops[i];
						l.dep = t.times[board];
						l.arr = t.times[i];
						parent[k][s] = l;
					}
					if (board < 0 && i + 1 < t.stops.length && arr[k - 1][s] < INF) {
						boolean rode = parent[k - 1][s] != null && parent[k - 1][s].trip != null
								|| (k == 1 && t.stops[i] == from && onTrip != null);
						boolean same = k == 1 && t == onTrip && t.stops[i] == from;
						if (t.times[i] >= arr[k - 1][s] + (rode && !same ? chg : 0)) {
							board = i;
						}
					}
				}
			}
			// footpaths after the rides of this round
			for (int[] w : walks) {
				for (int e = 0; e < 2; e++) {
					int a = idx.get(w[e]), b = idx.get(w[1 - e]);
					Leg pa = parent[k][a];
					if (pa != null && pa.trip != null && arr[k][a] + w[2] < arr[k][b]) {
						arr[k][b] = arr[k][a] + w[2];
						parent[k][b] = walk(w[e], w[1 - e], arr[k][a], w[2]);
					}
				}
			}
			int t = idx.get(to);
			if (arr[k][t] < INF && (bestK < 0 || arr[k][t] < arr[bestK][t])) {
				bestK = k;
			}
		}
		if (bestK < 0) {
			return null;
		}
		List<Leg> legs = new ArrayList<Leg>();
		int s = idx.get(to), k = bestK;
		while (parent[k][s] != null) {
			Leg l = parent[k][s];
			legs.add(0, l);
			s = idx.get(l.from);
			if (l.trip != null) {
				k--;
			}
		}
		return legs;
	}

	private static Leg walk(int from, int to, int dep, int minutes) {
		Leg l = new Leg();
		l.from = from;
		l.to = to;
		l.dep = dep;
		l.arr = dep + minutes;
		return l;
	}

	/** The product bit string of the request's PROD filter, or null for all products. */
	private static String productBits(JsonArray filters) {
		if (filters != null) {
			for (JsonElement e : filters) {
				JsonObject f = e.getAsJsonObject();
				if ("PROD".equals(str(f, "type")) && str(f, "value") != null) {
					return str(f, "value");
				}
			}
		}
		return null;
	}

	private static boolean allowed(Trip t, String bits) {
		if (bits == null || bits.isEmpty()) {
			return true;
		}
		int bit = Integer.numberOfTrailingZeros(t.line.cls);
		return bit < bits.length() && bits.charAt(bit) == '1';
	}

	// ---------------------------------------------------------------- shared parts of replies

	/** The common lists of a reply (locations, products), which the rest refers to by index. */
	private static class Common {
		final JsonArray locL = new JsonArray();
		final JsonArray prodL = new JsonArray();
		final Map<Object, Integer> index = new HashMap<Object, Integer>();

		int loc(Station s) {
			Integer i = index.get(s);
			if (i == null) {
				JsonObject o = new JsonObject();
				o.addProperty("lid", lid(s));
				o.addProperty("type", "S");
				o.addProperty("name", s.name);
				o.addProperty("extId", String.valueOf(s.id));
				o.add("crd", crd(s));
				o.addProperty("pCls", s.pCls);
				i = locL.size();
				locL.add(o);
				index.put(s, i);
			}
			return i;
		}

		int prod(Line l) {
			Integer i = index.get(l);
			if (i == null) {
				JsonObject o = new JsonObject();
				o.addProperty("name", l.name);
				o.addProperty("cls", l.cls);
				o.addProperty("icoX", -1);
				i = prodL.size();
				prodL.add(o);
				index.put(l, i);
			}
			return i;
		}

		JsonObject json() {
			JsonObject c = new JsonObject();
			c.add("locL", locL);
			c.add("prodL", prodL);
			c.add("remL", new JsonArray());
			c.add("icoL", new JsonArray());
			c.add("himL", new JsonArray());
			return c;
		}
	}

	/** A stop of a trip with its planned times and platforms (no arrival at the first, no departure at the last). */
	private JsonObject stop(Common common, Trip t, int i) {
		JsonObject s = new JsonObject();
		s.addProperty("locX", common.loc(stationById.get(t.stops[i])));
		s.addProperty("idx", i);
		if (i > 0) {
			s.addProperty("aTimeS", time(t.times[i]));
			if (t.platforms[i] != null) {
				s.addProperty("aPlatfS", t.platforms[i]);
			}
		}
		if (i + 1 < t.stops.length) {
			s.addProperty("dTimeS", time(t.times[i]));
			if (t.platforms[i] != null) {
				s.addProperty("dPlatfS", t.platforms[i]);
			}
		}
		return s;
	}

	private static JsonObject timeAt(int locX, String side, int minutes) {
		JsonObject o = new JsonObject();
		o.addProperty("locX", locX);
		o.addProperty(side + "TimeS", time(minutes));
		return o;
	}

	/** The route line through stops a..b of a trip, in the encoded form the app's PolylineDecoder reads. */
	private JsonObject poly(Trip t, int a, int b) {
		int[][] pts = new int[b - a + 1][];
		for (int i = a; i <= b; i++) {
			Station s = stationById.get(t.stops[i]);
			pts[i - a] = new int[] { s.x, s.y };
		}
		JsonObject p = new JsonObject();
		p.addProperty("crdEncYX", encode(pts));
		return p;
	}

	/**
	 * Encoded polyline of {x, y} micro-degree points: latitude then longitude, at 1e-5 degrees (cut, not
	 * rounded, so a decoded point divided by 10 equals the station's coordinate divided by 10), as differences,
	 * each a zig-zag number in groups of 5 bits plus 63.
	 */
	static String encode(int[][] pts) {
		StringBuilder sb = new StringBuilder();
		int plat = 0, plng = 0;
		for (int[] p : pts) {
			int lat = p[1] / 10, lng = p[0] / 10;
			number(sb, lat - plat);
			number(sb, lng - plng);
			plat = lat;
			plng = lng;
		}
		return sb.toString();
	}

	private static void number(StringBuilder sb, int v) {
		int z = v < 0 ? ~(v << 1) : v << 1;
		while (z >= 0x20) {
			sb.append((char) ((0x20 | (z & 0x1f)) + 63));
			z >>>= 5;
		}
		sb.append((char) (z + 63));
	}

	/** Metres between two micro-degree points. */
	static int distance(int x1, int y1, int x2, int y2) {
		double la1 = Math.toRadians(y1 / 1e6), la2 = Math.toRadians(y2 / 1e6);
		double dla = la2 - la1, dlo = Math.toRadians((x2 - x1) / 1e6);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	/** Minutes of a service day as the app reads them: DdHH:MM. */
	static String time(int minutes) {
		return String.format(Locale.ROOT, "%dd%02d:%02d", minutes / 1440, minutes % 1440 / 60, minutes % 60);
	}

	/** HH:MM (or HH:MM:SS) to minutes. */
	static int parseTime(String s) {
		String[] p = s.trim().split(":");
		int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
		if (h < 0 || h > 23 || m < 0 || m > 59) {
			throw new IllegalArgumentException(s);
		}
		return h * 60 + m;
	}

	private static String norm(String s) {
		String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace("ß", "ss"), Normalizer.Form.NFD);
		return n.replaceAll("\\p{M}", "").trim();
	}

	private static JsonObject first(JsonArray a) {
		return a == null || a.size() == 0 ? null : a.get(0).getAsJsonObject();
	}

	private static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
