/*
 * Stand-in for the push server of the app's trip alerts (URL_PUSH_SERVER with URL_PUSH_TOKEN, _SAVE, _DELETE
 * and _DETAIL). That server can't be had; this one keeps in memory what the app sends it: the push tokens
 * registered per user and the subscriptions of registered users, under ids it assigns. It answers detail and delete
 * from what it keeps, in the JSON forms that PushSubscriptions and PushSubscriptionScreen read. It has no
 * real-time data, so it records no events and sends no pushes. The app posts each request as a JSON body to
 * /push/token, /push/save, /push/delete and /push/detail on the port of JourneyPlannerServer.
 */
package de.talnolor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushServer {

	/** The paths the configuration names under URL_PUSH_SERVER. */
	public static final String PATH = "/push/";

	/** user id → the push channels registered for it */
	private final Map<String, JsonObject> tokens = new HashMap<String, JsonObject>();
	/** subscription id → the subscription as the app sent it */
	private final Map<Integer, JsonObject> subscriptions = new LinkedHashMap<Integer, JsonObject>();
	private int nextId = 1;

	/** Serves its paths on the given server, beside the journey planner. */
	public void addTo(HttpServer server) {
		server.createContext(PATH, this::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String action = ex.getRequestURI().getPath().substring(PATH.length());
		JsonObject reply;
		try {
			reply = answer(action, JsonParser.parseString(body).getAsJsonObject());
		} catch (RuntimeException e) {
			reply = error("BAD_REQUEST", "The request cannot be read: " + e.getMessage());
		}
		JourneyPlannerServer.send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	synchronized JsonObject answer(String action, JsonObject request) {
		JsonObject reply = new JsonObject();
		if ("token".equals(action)) {
			// a new token replaces the channels of the user's subscriptions too
			String user = text(request, "userId");
			JsonObject channels = request.getAsJsonObject("notifications").getAsJsonObject("channels");
			tokens.put(user, channels);
			for (JsonObject s : subscriptions.values()) {
				if (user.equals(text(s, "userId"))) {
					s.getAsJsonObject("notification").add("channels", channels.deepCopy());
				}
			}
			reply.addProperty("userId", user);
		} else if ("save".equals(action)) {
			JsonObject s = request.getAsJsonObject("subscription");
			String user = text(s, "userId");
			if (!tokens.containsKey(user)) {
				return error("UNKNOWN_USER", "This device has not registered for push messages.");
			}
			// a subscription the user has already is changed under its id, any other one gets a new id
			int id = ownId(s.get("id"), user);
			if (id < 0) {
				id = nextId++;
			}
			s = s.deepCopy();
			s.addProperty("id", id);
			subscriptions.put(id, s);
			reply.addProperty("subscriptionId", id);
		} else if ("delete".equals(action)) {
			int id = ownId(request.get("subscriptionId"), text(request, "userId"));
			if (id < 0) {
				return error("NO_SUCH_SUBSCRIPTION", "There is no such subscription.");
			}
			subscriptions.remove(id);
			reply.addProperty("subscriptionId", id);
		} else if ("detail".equals(action)) {
			String user = text(request, "userId");
			int asked = -1;
			if (request.has("subscriptionId")) {
				asked = ownId(request.get("subscriptionId"), user);
				if (asked < 0) {
					return error("NO_SUCH_SUBSCRIPTION", "There is no such subscription.");
				}
			}
			JsonArray list = new JsonArray();
			for (Map.Entry<Integer, JsonObject> e : subscriptions.entrySet()) {
				if (user.equals(text(e.getValue(), "userId")) && (asked < 0 || asked == e.getKey())) {
					JsonObject item = new JsonObject();
					item.addProperty("id", e.getKey());
					item.add("subscription", e.getValue());
					JsonObject history = new JsonObject();
					history.addProperty("eventCount", 0);
					history.add("rtEventHistory", new JsonArray());
					item.add("statusHistory", history);
					list.add(item);
				}
			}
			reply.add("subscriptions", list);
		} else {
			return error("UNKNOWN_REQUEST", "There is no request " + action + ".");
		}
		reply.addProperty("resultCode", "OK");
		return reply;
	}

	/** The id given when it names a subscription of the user, else -1. */
	private int ownId(JsonElement given, String user) {
		try {
			int id = given == null ? -1 : Integer.parseInt(given.getAsString());
			return subscriptions.containsKey(id) && user.equals(text(subscriptions.get(id), "userId")) ? id : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static JsonObject error(String code, String text) {
		JsonObject reply = new JsonObject();
		reply.addProperty("resultCode", "ERROR");
		reply.addProperty("externalError", code);
		reply.addProperty("externalErrorText", text);
		return reply;
	}
}
