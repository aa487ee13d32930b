package de.talnolor.android;

import android.net.Uri;

import de.talnolor.framework.AppContext;

/**
 * Opens the part of the app a link of the app's own scheme names by its host, e.g. "livemap"
 * or the name of a stack.
 */
public class DeepLinkHandler {

	public static boolean handleDeepLink(AppContext context, Uri uri) {
		if (uri == null || uri.getHost() == null) {
			return false;
		}
		return context.getTalnolorApp().getNavigationHelper().matches(uri.getHost());
	}
}
