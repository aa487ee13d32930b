/*
 * Stand-in for the train search server that the app asks for a train by its number (config
 * URL_TRAINSEARCH_SERVER/_DOCUMENT with the parameter names URL_TRAINSEARCH_TRAINNUMBER, _DATE, _TIME,
 * _STATION, _UIC). That server can't be had; this one answers from the journey planner stand-in's
 * timetable (timetable.txt): the train is the trip whose own number is asked, on the asked day, from the
 * asked time on, calling at the asked station where one is given. The answer is the
 * JSON that the app's SuggestionParser reads. Written from the app's own request (TrainSearchRequest)
 * and parser.
 */
package de.talnolor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrainSearchServer {

	/** The path the configuration names (URL_TRAINSEARCH_DOCUMENT). */
	public static final String PATH = "/trainsearch";

	private final Map<Integer, JourneyPlannerServer.Station> stations;
	private final List<JourneyPlannerServer.Trip> trips;

	TrainSearchServer(Map<Integer, JourneyPlannerServer.Station> stations, List<JourneyPlannerServer.Trip> trips) {
		this.stations = stations;
		this.trips = trips;
	}

	/** Serves its path on the given server, beside the journey planner. */
	public void addTo(HttpServer server) {
		server.createContext(PATH, this::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		JourneyPlannerServer.send(ex, "application/json; charset=utf-8", answer(MapDataServer.params(ex)).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The trains asked for: {"suggestions":[...]}, or {"error":"NoResultsFound"}. */
	JsonObject answer(Map<String, String> p) {
		JsonObject reply = new JsonObject();
		String number = p.getOrDefault("trainname", "").trim().toLowerCase(Locale.ROOT);
		// the date comes as the app writes it: dd.MM.yyyy, or yyyy-MM-dd; the answer writes it the same way
		String dateText = p.get("date");
		DateTimeFormatter form = dateText != null && dateText.contains("-") ? DateTimeFormatter.ISO_LOCAL_DATE
				: DateTimeFormatter.ofPattern("dd.MM.yyyy");
		LocalDate date = dateText == null || dateText.isEmpty() ? LocalDate.now() : LocalDate.parse(dateText, form);
		int from = p.get("time") == null ? 0 : JourneyPlannerServer.parseTime(p.get("time"));
		Integer station = p.get("station") == null ? null : Integer.valueOf(p.get("station").trim());
		List<int[]> found = new ArrayList<int[]>(); // {trip index, stop index, time there}
		for (JourneyPlannerServer.Trip t : trips) {
			if (!number.equals(String.valueOf(t.number))) {
				continue;
			}
			for (int i = 0; i < t.stops.length; i++) {
				if ((station == null ? i == 0 : t.stops[i] == station) && t.times[i] >= from) {
					found.add(new int[] { t.index, i, t.times[i] });
				}
			}
		}
		if (found.isEmpty()) {
			reply.addProperty("error", "NoResultsFound");
			return reply;
		}
		found.sort(Comparator.comparingInt((int[] f) -> f[2]).thenComparingInt(f -> f[0]));
		JsonArray list = new JsonArray();
		for (int[] f : found) {
			JourneyPlannerServer.Trip t = trips.get(f[0]);
			JsonObject s = new JsonObject();
			s.addProperty("value", t.line.name);
			s.addProperty("dep", stations.get(t.stops[0]).name);
			s.addProperty("arr", stations.get(t.stops[t.stops.length - 1]).name);
			s.addProperty("depTime", String.format(Locale.ROOT, "%02d:%02d", t.times[0] / 60, t.times[0] % 60));
			s.addProperty("depDate", date.format(form));
			s.addProperty("vt", "daily");
			s.addProperty("trainLink", t.jid(date.toString()));
			list.add(s);
		}
		reply.add("suggestions", list);
		return reply;
	}
}
