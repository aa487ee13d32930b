package de.talnolor.android;

import android.net.Uri;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.ConnectionRequestTask;
import de.talnolor.main.Location2;
import de.talnolor.main.RequestFormScreen;
import de.talnolor.main.TalnolorDateTime;

/**
 * Opens the part of the app that a link of the app's own scheme names by its host:
 * "query?S=name" the connection form with that station as start, "stboard?input=name" the
 * departures of that station. Other hosts are not handled.
 */
public class DeepLinkHandler {

	public static boolean handleDeepLink(AppContext context, Uri uri) {
		// A link without a host names no target, so it is not handled.
		if (uri == null || uri.getHost() == null) {
			return false;
		}
		// This throws where the context has no activity, as AndroidTalnolorContext does, so only
		// call this with an activity context.
		TalnolorBaseApp app = context.getTalnolorApp();
		if (uri.getHost().equals("query")) {
			new ConnectionRequestScreen(app).onStationSelected(typedLocation(uri.getQueryParameter("S")), 3);
			return true;
		} else if (uri.getHost().equals("stboard")) {
			// An empty destination and the current time, so the board starts from now.
			ConnectionRequest request = new ConnectionRequest(typedLocation(uri.getQueryParameter("input")), "", new TalnolorDateTime());
			RequestFormScreen form = new RequestFormScreen(app, null);
			form.applyRequest(request);
			// The form is shown before the search starts, and the search is handed that form.
			app.navigateTo(form, null, "departure", 12);
			ConnectionRequestTask.startConnectionSearch(app, request, form, null, "departure");
			return true;
		}
		// False tells the caller the link was not handled.
		return false;
	}

	/** The name as if typed in the location finder: the search resolves it to its station. */
	private static Location2 typedLocation(String name) {
		Location2 location = new Location2(name);
		location.setSelected(true);
		return location;
	}
}
