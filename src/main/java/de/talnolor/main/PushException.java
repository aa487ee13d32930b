package de.talnolor.main;

import de.talnolor.framework.Texts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push error with an error code and an optional JSON error description
 * 
 */
public final class PushException extends Exception {

	private int errorCode;
	private JSONObject errorJson;

	public PushException(int errorCode) {
		this(errorCode, (JSONObject) null);
	}
	
	public PushException(int errorCode, JSONObject errorJson) {
		this.errorCode = errorCode;
		this.errorJson = errorJson;
	}

	public boolean isNoSuchSubscription() {
		if (errorJson == null) {
			return false;
		}

		try {
			String e = errorJson.getString("externalError");
			// Only the server's external code counts; the numeric error code is ignored here.
			return e.equals("NO_SUCH_SUBSCRIPTION");
		} catch (JSONException jsone) {
			return false;
		}

	}

	public String describeError() {
		if (errorJson != null) {
			// return as-is if text is provided
			try {
				return errorJson.getString("externalErrorText");
			} catch (JSONException jsone) {
				// fall through
			}

			// for known error codes, pick one of the standard messages 
			try {
				String code = errorJson.getString("externalError");
				// Any external code maps to the text key ERR_PUSHSERVER_<code>, so a new server
				// code needs a matching text entry.
				return Texts.getText("ERR_PUSHSERVER_" + code);
			} catch (JSONException jsone) {
				// fall through
			}
		}

		// Negative codes are client-side failures; every other code is shown with its number
		// appended.
		switch (errorCode) {
		case -1:
			return Texts.getText("ERR_PUSH_INTERNET");
		case -2:
			return Texts.getText("ERR_PUSH_PARSE");
		case -3:
			return Texts.getText("ERR_PUSH_REGISTRATION");
		case -4:
			return Texts.getText("ERR_PUSH_UNAVAILABLE");
		default:
			return Texts.getText("PUSH_ERROR") + " (" + errorCode + ")";
		}
	}

}
