/*
 * Stand-in for the servers that prepare connections for use offline (config URL_P2W_SERVER/_DOCUMENT, the
 * "preloader"), tell whether a prepared relation is ready (the sync) and hand it out in the app's binary
 * timetable format. Those servers can't be had; this one answers from the journey planner stand-in's
 * timetable (timetable.txt), with its connection search:
 *   /p2w?from=<lid>&to=<lid>[&via1=<lid>..]&days=<n>[&products=<bits>][&REQ0HafasNoOfChanges=0][&REQ0HafasChangeTime=<min>]
 *       the preloader: properties time=<ISO 8601, the end of the last day asked, until when the relation is valid>
 *       and url=<its sync address>, or error=<n> (1 no connection, 5 the station data is out of date, 8 a station
 *       is not known); an address or POI stands for the station its lid names (L=);
 *   /p2w/sync?...   properties time=<minutes>m while the relation is being prepared (one second per day
 *       asked), error=<n> as above, or error=0 with url=<the relation's address>;
 *   /p2w/relation?... the relation: every connection of the asked days between the stations, packed (gzip),
 *       in the layout that the app's TalnolorBinaryData, JourneyConnection and ConnectionScanner read
 *       (version 5: header, envelope, connection headers with their day bitmasks, sections, time records,
 *       stop lists and the string block). Written from the app's own request (ConnectionRequestTask,
 *       ConnectionSync) and decoder.
 *   /talnolor?from=<lid>&to=<lid>&date=<dd.MM.yyyy>&...  the direct connection request (URL_TALNOLOR_DOCUMENT),
 *       asked by the widget: the relation of the asked day and the next, not packed, its envelope's code 30 (found);
 *   /p2w/board?station=<lid>[&dir=<lid>][&products=1:<bits>]&days=<n>  the board preloader (URL_ABFAHRTSTAFEL_*):
 *       a station's departures stored like a relation (same sync and relation paths); its relation is "extended"
 *       (header flag 2): one connection per departure of the day (found by the journey planner stand-in's station
 *       board search), riding from the station to the trip's last stop.
 */
package de.talnolor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class StoredConnectionServer {

	/** The preloader's path (URL_P2W_DOCUMENT); the sync and the relation lie below it. */
	public static final String PATH = "/p2w";
	/** The direct binary connection request's path (URL_TALNOLOR_DOCUMENT), which the widget asks. */
	public static final String DIRECT_PATH = "/talnolor";
	private static final LocalDate DAY_ONE = LocalDate.of(1980, 1, 1);

	private final JourneyPlannerServer planner;
	private final Map<Integer, JourneyPlannerServer.Station> stations;
	private final List<JourneyPlannerServer.Trip> trips;

	StoredConnectionServer(JourneyPlannerServer planner, Map<Integer, JourneyPlannerServer.Station> stations, List<JourneyPlannerServer.Trip> trips) {
		this.planner = planner;
		this.stations = stations;
		this.trips = trips;
	}

	/** Serves its paths on the given server, beside the journey planner. */
	public void addTo(HttpServer server) {
		server.createContext(PATH, ex -> reply(ex, preload(MapDataServer.params(ex), host(ex))));
		server.createContext(PATH + "/board", ex -> reply(ex, preload(MapDataServer.params(ex), host(ex))));
		server.createContext(PATH + "/sync", ex -> reply(ex, sync(MapDataServer.params(ex), host(ex))));
		server.createContext(PATH + "/relation", ex -> reply(ex, relation(MapDataServer.params(ex))));
		server.createContext(DIRECT_PATH, ex -> reply(ex, direct(MapDataServer.params(ex))));
	}

	private static String host(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static void reply(HttpExchange ex, Object answer) throws IOException {
		byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		JourneyPlannerServer.send(ex, answer instanceof byte[] ? "application/octet-stream" : "text/plain; charset=utf-8", out);
	}

	// ---------------------------------------------------------------- preloader and sync

	/** Asks for a relation: when it will be ready and where to ask for it, or the error. */
	String preload(Map<String, String> p, String host) {
		Relation r = new Relation();
		r.ready = System.currentTimeMillis() + 1000L * r.days(p);
		r.first = LocalDate.now();
		String error = r.read(p, true);
		if (error != null) {
			return error;
		}
		return "time=" + r.first.plusDays(r.days - 1).atTime(23, 59).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
				+ "\nurl=" + host + PATH + "/sync?" + r.query() + "\n";
	}

	/** Whether the relation is ready: the minutes to wait, the error, or where to fetch it. */
	String sync(Map<String, String> p, String host) {
		Relation r = new Relation();
		String error = r.read(p, false);
		if (error != null) {
			return error;
		}
		long left = r.ready - System.currentTimeMillis();
		if (left > 0) {
			return "time=" + ((left + 59999) / 60000) + "m\n";
		}
		return "error=0\nurl=" + host + PATH + "/relation?" + r.query() + "\n";
	}

	/** The relation's connections, packed. */
	byte[] relation(Map<String, String> p) throws IOException {
		Relation r = new Relation();
		if (r.read(p, false) != null) {
			return new byte[0];
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(encode(r, 0));
		gz.close();
		return bos.toByteArray();
	}

	/** The connections of the asked day and the next between the asked stations, for the direct request: the relation with the envelope's answer code 30. */
	byte[] direct(Map<String, String> p) {
		Relation r = new Relation();
		if (r.read(p, true) != null) {
			return new byte[0];
		}
		r.days = 2;
		r.first = LocalDate.parse(p.getOrDefault("date", ""), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		return encode(r, 30);
	}

	/** A relation asked for: its stations, options and days, and the connections of one day (every day is the same). */
	private class Relation {
		List<JourneyPlannerServer.Station> points = new ArrayList<JourneyPlannerServer.Station>();
		String products;
		int maxChg = 3, chg = 5, days;
		LocalDate first;
		long ready;
		List<JourneyPlannerServer.Journey> journeys;
		/** A station's board (asked with station=), its direction if any; else a relation between points. */
		boolean board;
		JourneyPlannerServer.Station dir;

		int days(Map<String, String> p) {
			days = Math.max(1, Math.min(31, Integer.parseInt(p.getOrDefault("days", "1").trim())));
			return days;
		}

		/** Reads the request (the app's lids at the preloader, the stand-in's own ids after it); an error reply or null. */
		String read(Map<String, String> p, boolean fromApp) {
			List<String> names = new ArrayList<String>();
			board = p.containsKey("station");
			if (board) {
				names.add("station");
			} else {
				names.add("from");
				for (int i = 1; p.containsKey("via" + i); i++) {
					names.add("via" + i);
				}
				names.add("to");
			}
			if (p.containsKey("dir")) {
				names.add("dir");
			}
			for (String name : names) {
				String value = p.getOrDefault(name, "");
				String id = value, shown = null;
				for (String part : value.split("@")) {
					if (part.startsWith("L=")) {
						id = part.substring(2);
					} else if (part.startsWith("O=") && value.startsWith("A=1@")) {
						shown = part.substring(2);
					}
				}
				JourneyPlannerServer.Station s;
				try {
					s = stations.get(Integer.valueOf(id.trim()));
				} catch (NumberFormatException e) {
					s = null;
				}
				if (s == null) {
					return "error=8\n";
				}
				if (fromApp && shown != null && !shown.equals(s.name)) {
					return "error=5\n";
				}
				if (name.equals("dir")) {
					dir = s;
				} else {
					points.add(s);
				}
			}
			products = p.get("products");
			if (board && products != null && products.startsWith("1:")) {
				products = products.substring(2);
			}
			if ("0".equals(p.get("REQ0HafasNoOfChanges"))) {
				maxChg = 0;
			}
			if (p.containsKey("REQ0HafasChangeTime")) {
				chg = Integer.parseInt(p.get("REQ0HafasChangeTime").trim());
			}
			if (!fromApp) {
				days(p);
				first = LocalDate.parse(p.get("first"));
				ready = Long.parseLong(p.get("ready"));
			}
			List<Integer> ids = new ArrayList<Integer>();
			for (JourneyPlannerServer.Station s : points) {
				ids.add(s.id);
			}
			journeys = board ? departures() : planner.dayJourneys(ids, maxChg, chg, products);
			return journeys.isEmpty() ? "error=1\n" : null;
		}

		/** The board's departures of one day, each a ride from the station to the trip's last stop. */
		private List<JourneyPlannerServer.Journey> departures() {
			List<JourneyPlannerServer.Journey> list = new ArrayList<JourneyPlannerServer.Journey>();
			for (long[] c : planner.boardCalls(points.get(0), dir, true, 0, 0, products)) {
				if (c[3] != 0) {
					continue;
				}
				JourneyPlannerServer.Trip t = trips.get((int) c[1]);
				JourneyPlannerServer.Leg l = new JourneyPlannerServer.Leg();
				l.trip = t;
				l.a = (int) c[2];
				l.b = t.stops.length - 1;
				l.from = t.stops[l.a];
				l.to = t.stops[l.b];
				l.dep = t.times[l.a];
				l.arr = t.times[l.b];
				JourneyPlannerServer.Journey j = new JourneyPlannerServer.Journey();
				j.legs.add(l);
				list.add(j);
			}
			return list;
		}

		/** The stand-in's own address of this relation. */
		String query() {
			Map<String, String> q = new LinkedHashMap<String, String>();
			q.put(board ? "station" : "from", String.valueOf(points.get(0).id));
			for (int i = 1; i + 1 < points.size(); i++) {
				q.put("via" + i, String.valueOf(points.get(i).id));
			}
			if (!board) {
				q.put("to", String.valueOf(points.get(points.size() - 1).id));
			}
			if (dir != null) {
				q.put("dir", String.valueOf(dir.id));
			}
			if (products != null) {
				q.put("products", products);
			}
			if (maxChg == 0) {
				q.put("REQ0HafasNoOfChanges", "0");
			}
			q.put("REQ0HafasChangeTime", String.valueOf(chg));
			q.put("days", String.valueOf(days));
			q.put("first", first.toString());
			q.put("ready", String.valueOf(ready));
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : q.entrySet()) {
				sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
						.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
			return sb.toString();
		}
	}

	// ---------------------------------------------------------------- the binary relation

	/** Days since 1980 as the app counts them (1980-01-01 is day 1). */
	static int day(LocalDate date) {
		return (int) ChronoUnit.DAYS.between(DAY_ONE, date) + 1;
	}

	/** Minutes after midnight as the app's HHMM number (past midnight 24xx and on). */
	private static int hhmm(int minutes) {
		return minutes / 60 * 100 + minutes % 60;
	}

	/** A growing little-endian byte block. */
	private static class Block {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		int size() {
			return out.size();
		}

		Block u16(int v) {
			out.write(v & 0xFF);
			out.write((v >> 8) & 0xFF);
			return this;
		}

		Block i32(int v) {
			return u16(v & 0xFFFF).u16((v >> 16) & 0xFFFF);
		}

		Block bytes(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}
	}

	/** The string block: each string once, NUL-terminated, UTF-8, found by its offset. */
	private static class Strings {
		final Block block = new Block();
		final Map<String, Integer> at = new HashMap<String, Integer>();

		int of(String s) {
			Integer o = at.get(s);
			if (o == null) {
				o = block.size();
				at.put(s, o);
				block.bytes(s.getBytes(StandardCharsets.UTF_8)).bytes(new byte[1]);
			}
			return o;
		}
	}

	private static final int HEADER = 74, CONNECTION = 12, SECTION = 20, TIME_RECORD = 14;

	/**
	 * Encodes the relation. Offsets in the header: 2/4 start name and lid, 8/12 first and last day, 16/18
	 * destination name and lid, 22/26 its coordinates, 30 number of connections, 32 day records, 36 string
	 * block, 40/42 first and last day (the app's relation key), 44 day made, 48 plan tag, 54 time records,
	 * 58 stop lists, 62 coordinates (none), 66 flags (4: scanned by departure, 2: extended, a station's board), 70 envelope.
	 */
	private byte[] encode(Relation r, int code) {
		Strings str = new Strings();
		str.of("");
		JourneyPlannerServer.Station from = r.points.get(0), to = r.board && r.dir != null ? r.dir : r.points.get(r.points.size() - 1);
		int firstDay = day(r.first), lastDay = firstDay + r.days - 1;
		int n = r.journeys.size();

		// connection headers and their sections; day records, time records and stop lists go to their own tables
		Block connections = new Block(), sections = new Block(), dayRecords = new Block(), times = new Block(), stops = new Block();
		int sectionCount = 0;
		byte[] bits = new byte[(r.days + 7) / 8];
		for (int d = 0; d < r.days; d++) {
			bits[d >> 3] |= 1 << (7 - (d & 7)); // the stand-in's timetable runs every day
		}
		for (JourneyPlannerServer.Journey j : r.journeys) {
			connections.u16(dayRecords.size()).i32(CONNECTION * n + SECTION * sectionCount)
					.u16(j.legs.size()).u16(Math.max(0, j.rides() - 1)).u16(hhmm(j.arr() - j.dep()));
			dayRecords.u16(str.of("daily")).u16(0).u16(bits.length).bytes(bits);
			for (JourneyPlannerServer.Leg l : j.legs) {
				JourneyPlannerServer.Station a = stations.get(l.from), b = stations.get(l.to);
				int depRecord = times.size() / TIME_RECORD;
				times.u16(str.of(a.name)).i32(0).i32(a.x).i32(a.y);
				times.u16(str.of(b.name)).i32(0).i32(b.x).i32(b.y);
				sections.u16(hhmm(l.dep)).u16(depRecord).u16(hhmm(l.arr)).u16(depRecord + 1);
				if (l.trip == null) {
					sections.u16(1).u16(str.of("")).u16(0).u16(0).u16(str.of(String.valueOf(hhmm(l.arr - l.dep))));
					sections.u16(stops.size());
					stops.u16(0);
				} else {
					JourneyPlannerServer.Trip t = l.trip;
					sections.u16(2).u16(str.of(t.line.name)).u16(str.of(platform(t, l.a))).u16(str.of(platform(t, l.b)))
							.u16(str.of("to " + stations.get(t.stops[t.stops.length - 1]).name));
					sections.u16(stops.size());
					stops.u16(l.b - l.a - 1);
					for (int i = l.a + 1; i < l.b; i++) {
						stops.u16(str.of(stations.get(t.stops[i]).name));
					}
				}
				sectionCount++;
			}
		}
		int env = 34;
		Block envelope = new Block().i32(env).i32(code).u16(0).u16(str.of("")).bytes(new byte[4]).u16(0)
				.u16(str.of("---")).bytes(new byte[6]).u16(str.of("---")).u16(str.of("---")).u16(0xFFFF).u16(str.of("UTF-8"));

		// the tables follow the header, the connection headers and the sections in this order
		int dayAt = HEADER + connections.size() + sections.size();
		int timesAt = dayAt + dayRecords.size();
		int stopsAt = timesAt + times.size();
		int envAt = stopsAt + stops.size();
		int stringsAt = envAt + envelope.size();
		byte[] tag = r.first.format(DateTimeFormatter.ofPattern("yyMMdd")).getBytes(StandardCharsets.US_ASCII);

		Block h = new Block();
		h.u16(5).u16(str.of(from.name)).u16(str.of(lid(from))).u16(0).i32(firstDay).i32(lastDay)
				.u16(str.of(to.name)).u16(str.of(lid(to))).u16(0).i32(to.x).i32(to.y)
				.u16(n).i32(dayAt).i32(stringsAt).u16(firstDay).u16(lastDay).u16(day(LocalDate.now())).u16(0).bytes(tag)
				.i32(timesAt).i32(stopsAt).i32(0).i32(r.board ? 4 | 2 : 4).i32(envAt);
		return h.bytes(connections.out.toByteArray()).bytes(sections.out.toByteArray()).bytes(dayRecords.out.toByteArray())
				.bytes(times.out.toByteArray()).bytes(stops.out.toByteArray()).bytes(envelope.out.toByteArray())
				.bytes(str.block.out.toByteArray()).out.toByteArray();
	}

	private static String platform(JourneyPlannerServer.Trip t, int i) {
		return t.platforms[i] != null ? t.platforms[i] : "";
	}

	/** The location id the journey planner stand-in gives a station. */
	private static String lid(JourneyPlannerServer.Station s) {
		return "A=1@O=" + s.name + "@X=" + s.x + "@Y=" + s.y + "@L=" + s.id + "@";
	}
}
