package de.talnolor.framework;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens links followed in the web content of a list item outside the app.
 */
class ItemWebViewClient extends WebViewClient {
	final ListItem item;

	ItemWebViewClient(final ListItem item) {
		this.item = item;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		item.host.getTalnolorApp().openUrl(url);
		// Returning true stops the WebView from loading the link itself, so only the outside open
		// happens.
		return true;
	}
}
