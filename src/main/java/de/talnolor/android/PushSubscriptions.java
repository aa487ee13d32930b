/*
 * Manages push subscriptions on a push server. subscribe, unsubscribe and getSubscriptionDetails
 * each check supportsNewUi and a non-empty a.a result first. Each then builds a URL from
 * URL_PUSH_SERVER plus a configured path, fetches it and requires resultCode OK in the JSON reply.
 * Failures surface as PushException with a negative code set by the step that failed.
 * registerToken sends a nested JSON document and reports the outcome as a boolean.
 */
package de.talnolor.android;

import com.google.android.c2dm.a;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.CancellableRequest;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.PushException;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSubscriptions {

	/**
	 * Returns the subscriptionId taken from the reply; myProductUri is appended after the question
	 * mark as given, so the caller supplies the finished query text.
	 */
	public static int subscribe(AppContext context, HttpRequestTask fetcher, String myProductUri) throws PushException {

		if (!AppHelper.supportsNewUi(context)) {
			throw new PushException(-4);
		}

		// If a.a returns an empty result, no request is sent: the call below receives the
		// PUSH_MAIL config value, and then -3 is thrown.
		if (a.a(context.getContext()).equals("")) {
			// not registered yet: start the registration and report the missing registration
			a.a(context.getContext(), context.getController().getConfig("PUSH_MAIL"));
			throw new PushException(-3);
		}

		String urlBase = context.getController().getConfig("URL_PUSH_SERVER");
		String urlAppFactory = context.getController().getConfig("URL_PUSH_SAVE");
		String subscriptionUrl = new ConfigResolver(urlBase, urlAppFactory).build() + "?" + myProductUri;

		byte[] data = null;
		JSONObject jsonResponse = null;
		try {
			// A failed network check and a failed fetch both end as -1, so callers cannot tell the
			// two apart.
			if (!AppHelper.isNetworkConnected(context)) {
				throw new PushException(-1);
			}

			data = fetcher.fetch(subscriptionUrl, new Hashtable());
		} catch (TalnolorException e) {
			throw new PushException(-1);
		}

		// Only resultCode OK yields an id; any other code, a missing key or unreadable bytes give
		// -2, with the reply attached when parsing got that far.
		try {
			jsonResponse = new JSONObject(TalnolorUtils.bytesToString(data));
			if (jsonResponse.getString("resultCode").equals("OK")) {
				return jsonResponse.getInt("subscriptionId");
			} else {
				throw new PushException(-2, jsonResponse);
			}
		} catch (JSONException e) {
			throw new PushException(-2, jsonResponse);
		}
	}

	/**
	 * Unsubscribe from push notification.
	 * 
	 * @param subscriptionId
	 *            subscription id returned by
	 *            {@link #subscribe(AppContext, HttpRequestTask, String)}
	 * @return subscription id returned by the server
	 * @throws PushException
	 *             if there was an error
	 */
	public static int unsubscribe(AppContext context, HttpRequestTask fetcher, int subscriptionId) throws PushException {

		if (!AppHelper.supportsNewUi(context)) {
			throw new PushException(-4);
		}

		// Unlike subscribe, an empty a.a result only throws -3, and there is no network check
		// before the fetch.
		if (a.a(context.getContext()).equals("")) {
			throw new PushException(-3);
		}

		// For id 42, the query JSON holds subscriptionId 42 and the a.d value as userId; a failure
		// while building it gives -2.
		JSONObject unsubRequest = new JSONObject();
		try {
			unsubRequest.put("subscriptionId", subscriptionId);
			unsubRequest.put("userId", a.d(context.getContext()));
		} catch (JSONException e) {
			throw new PushException(-2);
		}

		String urlBase = context.getController().getConfig("URL_PUSH_SERVER");
		String urlDelete = context.getController().getConfig("URL_PUSH_DELETE");
		urlDelete = new ConfigResolver(urlBase, urlDelete).build();

		String subscriptionUrl = urlDelete + "?" + unsubRequest.toString();

		JSONObject jsonResponse = null;

		byte[] data = null;

		try {
			data = fetcher.fetch(subscriptionUrl, new Hashtable());
		} catch (TalnolorException e) {
			throw new PushException(-1);
		}

		// The returned id is read from the reply, not copied from the argument; the rules for
		// parsing and result codes match subscribe.
		try {
			jsonResponse = new JSONObject(TalnolorUtils.bytesToString(data));
			if (jsonResponse.getString("resultCode").equals("OK")) {
				return jsonResponse.getInt("subscriptionId");
			} else {
				throw new PushException(-2, jsonResponse);
			}
		} catch (JSONException e) {
			throw new PushException(-2, jsonResponse);
		}
	}

	/**
	 * Gets information about the connection referred to by the subscription
	 * 
	 * @param subscriptionId
	 *            optional subscription id to get details for or a empty string
	 * @return JSON object containing subscription details
	 * @throws PushException
	 *             if there was a network error of something else
	 */
	public static JSONObject getSubscriptionDetails(AppContext context, CancellableRequest connection, String subscriptionId)
	        throws PushException {

		if (!AppHelper.supportsNewUi(context)) {
			throw new PushException(-4);
		}

		if (a.a(context.getContext()).equals("")) {
			throw new PushException(-3);
		}

		final JSONObject getDetailsRequest = new JSONObject();
		try {
			// An empty subscriptionId leaves the key out, so only userId is sent; null must not be
			// passed, because length() is called on it.
			if (subscriptionId.length() != 0) {
				getDetailsRequest.put("subscriptionId", subscriptionId);
			}
			getDetailsRequest.put("userId", a.d(context.getContext()));
		} catch (final JSONException e) {
			e.printStackTrace();
			throw new PushException(-2);
		}

		byte[] data;
		final String urlBase = context.getController().getConfig("URL_PUSH_SERVER");
		final String urlDetails = context.getController().getConfig("URL_PUSH_DETAIL");
		final String detailsUrl = new ConfigResolver(urlBase, urlDetails).build() + "?" + getDetailsRequest.toString();

		try {
			// The fetch goes through the CancellableRequest's connection, and a failure here gives
			// -2, not -1 as in the other two methods.
			data = connection.getConnection().fetch(detailsUrl, new Hashtable());
		} catch (final TalnolorException e2) {
			throw new PushException(-2);
		}

		try {
			JSONObject jsonResponse = new JSONObject(TalnolorUtils.bytesToString(data));
			// On OK the whole reply is returned; ERROR attaches the reply to a -2 exception, and
			// any other or missing resultCode throws -2 without it.
			if (jsonResponse.getString("resultCode").equals("OK")) {
				return jsonResponse;
			} else if (jsonResponse.getString("resultCode").equals("ERROR")) {
				throw new PushException(-2, jsonResponse);
			} else {
				throw new PushException(-2);
			}
		} catch (final JSONException e) {
			throw new PushException(-2);
		}

		
	}

	/**
	 * Registers the push token at the push server
	 * 
	 * @param token
	 *            updated token
	 */
	public static boolean registerToken(AppContext context, HttpRequestTask fetcher, String token) {
		// Builds a request whose userId sits beside notifications.channels.PUSH_ANDROID, which
		// holds the token as registrationId and this app's package name.
		JSONObject requestBody;
		try {
			requestBody = new JSONObject();
			requestBody.put("registrationId", token);
			requestBody.put("packageName", context.getContext().getPackageName());

			JSONObject channel = new JSONObject();
			channel.put("PUSH_ANDROID", requestBody);

			JSONObject channels = new JSONObject();
			channels.put("channels", channel);

			JSONObject registerTokenRequest = new JSONObject();
			registerTokenRequest.put("userId", a.d(context.getContext()));
			registerTokenRequest.put("notifications", channels);

			String urlBase = context.getController().getConfig("URL_PUSH_SERVER");
			String urlPushToken = context.getController().getConfig("URL_PUSH_TOKEN");
			String registerUrl = new ConfigResolver(urlBase, urlPushToken).build() + "?"
			        + registerTokenRequest.toString();

			byte[] data = fetcher.fetch(registerUrl, new Hashtable());

			// The reply is parsed only to confirm that it is JSON; its content is not checked, so
			// any JSON object counts as success.
			new JSONObject(TalnolorUtils.bytesToString(data));
			return true;

		} catch (JSONException e) {
		} catch (TalnolorException e) {
			return false;
		}
		// This line is reached after a JSONException, from building the request or parsing the
		// reply, because that catch is empty.
		return false;
	}
}
