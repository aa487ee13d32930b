/*
 * Addresses and points of interest of the journey planner stand-in (JourneyPlannerServer), read from its own data
 * file places.txt beside timetable.txt. Its LocMatch and LocGeoPos answers take them from here: by name, or
 * around a point, of the location types and POI categories that the request asks for. A place's lid names, as
 * its L= part, the station nearest to it, which the stand-in's trip search starts or ends at when the place is
 * the start or destination.
 */
package de.talnolor.stubserver;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

class Places {

	static class Place {
		boolean poi;
		String category;
		String name;
		int x, y; // micro-degrees
		int station; // the nearest station's id
	}

	final List<Place> list = new ArrayList<Place>();

	/** Reads places.txt: system property stubserver.places, else on the classpath or in stubs/. */
	Places(Collection<JourneyPlannerServer.Station> stations) throws IOException {
		String name = System.getProperty("stubserver.places");
		InputStream in = name != null ? new FileInputStream(name) : Places.class.getResourceAsStream("places.txt");
		if (in == null) {
			in = new FileInputStream(new File("stubs/de/talnolor/stubserver/places.txt"));
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String row;
			while ((row = r.readLine()) != null) {
				row = row.trim();
				if (row.isEmpty() || row.startsWith("#")) {
					continue;
				}
				int sp = row.indexOf(' ');
				String[] f = row.substring(sp + 1).split("\\|");
				Place p = new Place();
				p.poi = row.substring(0, sp).equals("poi");
				int k = p.poi ? 1 : 0;
				p.category = p.poi ? f[0].trim() : null;
				p.name = f[k].trim();
				p.x = (int) Math.round(Double.parseDouble(f[k + 1].trim()) * 1e6);
				p.y = (int) Math.round(Double.parseDouble(f[k + 2].trim()) * 1e6);
				int best = Integer.MAX_VALUE;
				for (JourneyPlannerServer.Station s : stations) {
					int d = JourneyPlannerServer.distance(p.x, p.y, s.x, s.y);
					if (d < best) {
						best = d;
						p.station = s.id;
					}
				}
				list.add(p);
			}
		}
	}

	/**
	 * Whether a place is of the asked location type (ALL, or the letters of S, A, P it holds, as the app's
	 * HCILocationType writes them) and, for a POI where categories are asked ("code|code"), of one of them.
	 */
	private static boolean wanted(Place p, String type, String categories) {
		if (type != null && !type.equals("ALL") && !type.contains(p.poi ? "P" : "A")) {
			return false;
		}
		return !p.poi || categories == null || categories.isEmpty()
				|| Arrays.asList(categories.split("\\|")).contains(p.category);
	}

	/** The places of the type whose normalized name contains the text, as the app's location objects. */
	List<JsonObject> matching(String text, String type, java.util.function.Function<String, String> norm) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Place p : list) {
			if (!text.isEmpty() && wanted(p, type, null) && norm.apply(p.name).contains(text)) {
				out.add(location(p, 0));
			}
		}
		return out;
	}

	/** The places of the type and categories that lie inside the area, with their distance from the centre. */
	List<JsonObject> around(int cx, int cy, BiPredicate<Integer, Integer> inside, String type, String categories) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Place p : list) {
			if (wanted(p, type, categories) && inside.test(p.x, p.y)) {
				out.add(location(p, JourneyPlannerServer.distance(cx, cy, p.x, p.y)));
			}
		}
		return out;
	}

	private static JsonObject location(Place p, int dist) {
		JsonObject o = new JsonObject();
		o.addProperty("lid", "A=" + (p.poi ? 4 : 2) + "@O=" + p.name + "@X=" + p.x + "@Y=" + p.y + "@L=" + p.station + "@");
		o.addProperty("type", p.poi ? "P" : "A");
		o.addProperty("name", p.name);
		o.addProperty("state", "F");
		JsonObject c = new JsonObject();
		c.addProperty("x", p.x);
		c.addProperty("y", p.y);
		o.add("crd", c);
		o.addProperty("dist", dist);
		return o;
	}
}
