/*
 * Reads the default user agent string from a temporary WebView into PushSubscription.userAgent,
 * then destroys that view.
 */
package de.talnolor.framework;

import android.webkit.WebView;

final class UserAgentLoader implements Runnable
{
  final AppContext context;

	UserAgentLoader(AppContext context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		WebView v = new WebView(context.getTalnolorApp());
		PushSubscription.userAgent = v.getSettings().getUserAgentString();
		v.destroy();
	}
}
