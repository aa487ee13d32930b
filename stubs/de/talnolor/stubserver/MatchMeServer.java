/*
 * Stand-in for the "match me" server that finds the train the user is on (config URL_MATCHME_SERVER/_DOCUMENT).
 * That server can't be had; this one takes the app's XML request (MatchMeScreen: <ReqC><MatchReq
 * searchString="..."> with <TracePoint x='..' y='..' .../> elements, posted as the body) and answers in the XML
 * that MatchOverviewScreen reads (MatchResEntry, JHandle, PrevStop/NextStop with Station and Dep/Arr Time),
 * computed from the journey planner stand-in's timetable (timetable.txt): the trips running now whose line has
 * the searched name or number, and, where a trace is sent, that are between two stops near its last point.
 */
package de.talnolor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchMeServer {

	/** The path the configuration names (URL_MATCHME_DOCUMENT). */
	public static final String PATH = "/matchme";
	/** How far (metres) the last trace point may lie from the line between a train's previous and next stop. */
	private static final int NEAR = 1000;

	private final Map<Integer, JourneyPlannerServer.Station> stations;
	private final List<JourneyPlannerServer.Trip> trips;

	MatchMeServer(Map<Integer, JourneyPlannerServer.Station> stations, List<JourneyPlannerServer.Trip> trips) {
		this.stations = stations;
		this.trips = trips;
	}

	/** Serves its path on the given server, beside the journey planner. */
	public void addTo(HttpServer server) {
		server.createContext(PATH, this::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JourneyPlannerServer.send(ex, "text/xml; charset=utf-8", answer(body, LocalDateTime.now()).getBytes(StandardCharsets.UTF_8));
	}

	/** The matches of the request at the given time, as XML. */
	String answer(String request, LocalDateTime now) {
		Matcher m = Pattern.compile("searchString=\"([^\"]*)\"").matcher(request);
		String name = m.find() ? unescape(m.group(1)).trim().toLowerCase(Locale.ROOT) : "";
		int[] trace = null;
		Matcher p = Pattern.compile("<TracePoint x=['\"](-?\\d+)['\"] y=['\"](-?\\d+)['\"]").matcher(request);
		while (p.find()) {
			trace = new int[] { Integer.parseInt(p.group(1)), Integer.parseInt(p.group(2)) };
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResC>\n<MatchRes>\n");
		int minute = now.getHour() * 60 + now.getMinute();
		for (JourneyPlannerServer.Trip t : trips) {
			String line = t.line.name.toLowerCase(Locale.ROOT);
			if (!name.isEmpty() && !(line.equals(name) || line.substring(line.lastIndexOf(' ') + 1).equals(name))) {
				continue;
			}
			if (name.isEmpty() && trace == null) {
				continue;
			}
			// a run that started the day before is still running after midnight
			for (int day = 0; day <= 1; day++) {
				int at = minute + day * 1440;
				int i = 0;
				while (i + 1 < t.stops.length && t.times[i + 1] <= at) {
					i++;
				}
				if (at < t.times[0] || i + 1 >= t.stops.length) {
					continue;
				}
				JourneyPlannerServer.Station prev = stations.get(t.stops[i]), next = stations.get(t.stops[i + 1]);
				if (trace != null && distanceToLine(trace, prev, next) > NEAR) {
					continue;
				}
				String date = now.toLocalDate().minusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE);
				xml.append("<MatchResEntry name=\"").append(escape(t.line.name)).append("\" direction=\"")
						.append(escape(stations.get(t.stops[t.stops.length - 1]).name)).append("\" date=\"").append(date).append("\">\n");
				xml.append("<JHandle tNr=\"").append(t.number).append("\" puic=\"80\" cycle=\"").append(t.dir)
						.append("\" ptimestamp=\"").append(t.start).append("\"/>\n");
				xml.append("<PrevStop><Station name=\"").append(escape(prev.name)).append("\" externalStationNr=\"").append(prev.id)
						.append("\"/><Dep><Time>").append(time(t.times[i])).append("</Time></Dep></PrevStop>\n");
				xml.append("<NextStop><Station name=\"").append(escape(next.name)).append("\" externalStationNr=\"").append(next.id)
						.append("\"/><Arr><Time>").append(time(t.times[i + 1])).append("</Time></Arr></NextStop>\n");
				xml.append("</MatchResEntry>\n");
			}
		}
		return xml.append("</MatchRes>\n</ResC>\n").toString();
	}

	/** Metres from a point to the straight line between two stations (flat, scaled at the point's latitude). */
	static int distanceToLine(int[] pt, JourneyPlannerServer.Station a, JourneyPlannerServer.Station b) {
		double k = Math.cos(Math.toRadians(pt[1] / 1e6));
		double ax = (a.x - pt[0]) * k, ay = a.y - pt[1], bx = (b.x - pt[0]) * k, by = b.y - pt[1];
		double dx = bx - ax, dy = by - ay;
		double len = dx * dx + dy * dy;
		double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
		double cx = ax + f * dx, cy = ay + f * dy;
		return (int) Math.round(Math.sqrt(cx * cx + cy * cy) * 0.111195); // micro-degrees of latitude to metres
	}

	/** Day offset and clock time as MatchOverviewScreen reads them: two digits of days, "d", HH:MM:SS. */
	private static String time(int minutes) {
		return String.format(Locale.ROOT, "%02dd%02d:%02d:00", minutes / 1440, minutes % 1440 / 60, minutes % 60);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
