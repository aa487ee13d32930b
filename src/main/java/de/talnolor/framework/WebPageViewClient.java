/*
 * Routes the WebView's page events and link clicks for a PushSubscription. Page start shows the
 * progress bar; page finish hides it and also clears history when the page asked for that. Errors
 * stop loading and replace the content with a short error page. shouldOverrideUrlLoading tests the
 * close prefix, several external schemes, registered URL commands and the app's custom scheme in
 * turn. With sameHostLinks, it also sends links outside the current page's base to an external
 * browser.
 */
package de.talnolor.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPageViewClient extends WebViewClient
{
	final PushSubscription p;
	/**
	 * Set to the page's logout URL by PushSubscription; links and failing URLs that start with it
	 * return to the parent page.
	 */
	final String closePrefix;
	/**
	 * When true, links whose base differs from the page's URL open outside the app.
	 */
	final boolean sameHostLinks;
	boolean testTitlePending = false;
	boolean testLocationPending = false;

	WebPageViewClient(PushSubscription page, String closePrefix, boolean sameHostLinks)
	{
		super();
		p = page;
		this.closePrefix = closePrefix;
		this.sameHostLinks = sameHostLinks;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// stop progress
		p.progressBar.setVisibility(View.GONE);

		// clear hostory if neccessary
		if (p.clearHistory)
		{
			// History is cleared only after the new page has finished, so the entries before it
			// are dropped; the flag is then reset so later pages keep their history.
			p.webView.clearHistory();
			p.clearHistory = false;
		}

		if (testTitlePending)
		{
			testTitlePending = false;

			// test commands
			String script = "<script type=\"text/javascript\">" + String.format("window.location='%s';", "sbahnberlin://setTitle?Title=Chewbacca") + "</script>";

			// test setTitle command
			String html = "<html><head><title>TEST</title></head><body><h1 id=\"hl\">Test page</h1>" + script + "</body></html>";
			p.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
		else if (testLocationPending)
		{
			testLocationPending = false;

			// test commands
			String script = "<script type=\"text/javascript\">";
			script += "function setCurrentLocation(lat, lon) {document.getElementById('hl').innerHTML='lat: '+lat+'<br />lon: '+lon;}";
			script += String.format("window.location='%s';", "sbahnberlin://getLocation");
			script += "</script>";

			// test getLocation command
			String html = "<html><head><title>TEST</title></head><body><h1 id=\"hl\">Test page</h1>" + script + "</body></html>";
			p.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}

		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// show progress
		p.progressBar.setVisibility(View.VISIBLE);

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// stop loading
		try
		{
			// Each step is wrapped so that a failure in it still lets the error page load.
			view.stopLoading();
		}
		catch (Exception e)
		{
		}

		// clear
		try
		{
			view.clearView();
		}
		catch (Exception e)
		{
		}

		// check for close prefix
		if ((closePrefix != null) && (failingUrl != null) && failingUrl.startsWith(closePrefix))
		{
			// back to main page
			p.talnolorContext.getTalnolorApp().navigateInCurrentStack(p.parentPage, p.parentPage, 9);
		}

		// load error page
		view.loadDataWithBaseURL(null, "<html><head><title>" + Texts.getText("CAP_ERROR") + "</title></head><body>" + description + "</body></html>", "text/html", "UTF-8", null);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// block for special links
		boolean stopLoading = false;

		// The checks run in order and the first match wins, so a URL under the close prefix leaves
		// the page before any other rule applies.
		if ((closePrefix != null) && url.startsWith(closePrefix))
		{
			// back to main page
			p.talnolorContext.getTalnolorApp().navigateInCurrentStack(p.parentPage, p.parentPage, 9);
			stopLoading = true;
		}
		else if (url.startsWith("market://"))
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			p.talnolorContext.getTalnolorApp().startActivity(marketIntent);
			stopLoading = true;
		}
		else if (url.startsWith("dbtickets://"))
		{
			Intent bmIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			bmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The activity is started only when the package manager resolves one, and the link is
			// consumed either way.
			if (p.talnolorContext.getTalnolorApp().getPackageManager().resolveActivity(bmIntent, 0x10000) != null)
			{
				p.talnolorContext.getTalnolorApp().startActivity(bmIntent);
			}

			stopLoading = true;
		}
		else if ((p.urlCommands != null) && p.urlCommands.containsKey(url))
		{
			// The key must equal the whole URL; the command runs and the WebView does not load the
			// link.
			p.urlCommands.get(url).run();
			stopLoading = true;
		}
		else if (url.startsWith("http://play.google.com"))
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			p.talnolorContext.getTalnolorApp().startActivity(marketIntent);
			stopLoading = true;
		}
		else if (url.startsWith("sbahnberlin://"))
		{
			// Links in the app's own scheme go to PushSubscription.handleUrl.
			p.handleUrl(url);
			stopLoading = true;
		}

		// evaluate other url
		if (!stopLoading && sameHostLinks)
		{
			// path prefix of both links
			int lastSlashPos_orig = p.url.lastIndexOf('/');
			int lastSlashPos_new = url.lastIndexOf('/');

			// handle parameter
			int qMarkPos_orig = p.url.indexOf('?');
			int qMarkPos_new = url.indexOf('?');
			// A link stays in the WebView when its part before '?', or its part before the last
			// '/', matches the same part of p.url, the URL the page was created with. For example,
			// with p.url "s/d/a?x" and a link "s/d/b", the link has no '?', but both read "s/d"
			// before the last slash, so it loads here.
			if ((qMarkPos_orig > 0) && (qMarkPos_new > 0) && p.url.substring(0, qMarkPos_orig).equals(url.substring(0, qMarkPos_new)))
			{
			}
			else if ((lastSlashPos_orig > 0) && (lastSlashPos_new > 0) && p.url.substring(0, lastSlashPos_orig).equals(url.substring(0, lastSlashPos_new)))
			{
			}
			else
			{
				// load in external browser
				p.talnolorContext.getTalnolorApp().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// Any other link opens outside the app through ACTION_VIEW and is not loaded here.
				stopLoading = true;
			}
		}

		// Returning true tells the WebView not to load the URL itself.
		return stopLoading;
	}
}
