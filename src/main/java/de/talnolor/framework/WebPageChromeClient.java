/*
 * Mirrors the WebView's load progress onto the page's progress bar, and copies page titles into
 * the title view when it exists.
 */
package de.talnolor.framework;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebPageChromeClient extends WebChromeClient
{
	final PushSubscription p;

	WebPageChromeClient(PushSubscription page)
	{
		super();
		p = page;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		super.onProgressChanged(view, newProgress);
		p.progressBar.setProgress(newProgress);

		// Hidden at 100; any lower value, as on a new load, shows it again.
		if (newProgress == 100)
		{
			p.progressBar.setVisibility(View.GONE);
		}
		else
		{
			p.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title)
	{
		if (p.titleView != null)
		{
			p.titleView.setText(title);
		}

		super.onReceivedTitle(view, title);
	}
}
