/*
 * Shows a web page inside a fragment: a WebView in a FrameLayout with a centred progress bar above
 * it, plus a back menu item and an optional reload item. The page loads lazily on its first
 * onShowContent. WebPageChromeClient and WebPageViewClient both hold this instance; they drive the
 * progress bar and titles and route links, and links in the app's custom scheme come back here
 * through handleUrl. The back command first tries a logout script, then the WebView history, and
 * finally returns to parentPage.
 */
package de.talnolor.framework;

import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.DeepLinkHandler;
import de.talnolor.android.ViewBuilder;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.MainMenuHandler;

import java.util.Hashtable;
import java.util.Locale;

public class PushSubscription extends TalnolorFragment implements ActionListener
{
    /**
     * Static cache shared by all instances; getUserAgent returns it and posts a UserAgentLoader
     * while it is still null.
     */
    static String userAgent = null;

    private Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
    private Command reloadCommand = new Command(Texts.getText("CMD_ECHTINF"), Command.REFRESH, 1);

    /**
     * Page returned to when back has no history left, or when a link or a failing URL starts with
     * the logout URL.
     */
    TalnolorFragment parentPage;

    String url;
    private String logoutUrl;
    private String htmlData;
    private de.talnolor.main.MainMenuHandler commandHandler;

    private FrameLayout container;
    WebView webView;
    TextView titleView;
    ProgressBar progressBar;

    /**
     * Cleared on the first onShowContent, so the page loads once and not on every show.
     */
    private boolean loadPending = true;

    public final Command titleCommand = new Command(Texts.getText("REQ_TITLE"), Command.TITLE, 30);

    /**
     * Set by loadContent and consumed by WebPageViewClient.onPageFinished, which clears the
     * WebView history once that load finishes and then resets the flag.
     */
    boolean clearHistory = false;

    /** The page's look; MainMenuHandler applies the screen's own (getTheme()) to it. */
    public int style;
    /**
     * Created lazily by registerUrlCommand. WebPageViewClient runs the entry whose key equals the
     * whole clicked URL and does not load that link.
     */
    Hashtable<String, Runnable> urlCommands;

    public PushSubscription(AppContext talnolorContext, TalnolorFragment previousPage, String url, String title, boolean handleSpecialLinks)
	{
		// These constructors pass title != null as iconizeTitle, so the title is shown whenever it
		// is non-null and non-empty.
		this(talnolorContext, previousPage, url, title, title != null, handleSpecialLinks, null, true, null);
	}

	public PushSubscription(AppContext talnolorContext, TalnolorFragment previousPage, String url, String title, boolean handleSpecialLinks, String viewPort, boolean sameHostLinks, String logoutUrl)
	{
		this(talnolorContext, previousPage, url, title, title != null, handleSpecialLinks, viewPort, sameHostLinks, logoutUrl);
	}

	public PushSubscription(AppContext talnolorContext, TalnolorFragment previousPage, String url, String title, boolean iconizeTitle, boolean handleSpecialLinks, String viewPort, boolean sameHostLinks, String logoutUrl)
	{
		super(talnolorContext);

		parentPage = previousPage;

		this.url = url;
		this.logoutUrl = logoutUrl;
		commandHandler = new MainMenuHandler(talnolorContext);

		// menu
		addMenuItem(backCommand);

		commandHandler.init(this);
		setMenuListener(this);

		if ((title != null) && (title.length() > 0) && iconizeTitle)
		{
			setTitle(title);
		}

		// content container
		container = new FrameLayout(talnolorContext.getTalnolorApp());
		container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout content = (LinearLayout)talnolorContext.getTalnolorApp().getLayoutInflater().inflate(R.layout.haf_content_view, null);

		// Reload appears in the menu only for pages that handle special links.
		if (handleSpecialLinks)
		{
			AppHelper.applyIcon(reloadCommand, new CachedImage(talnolorContext, "haf_action_refresh"));
			addMenuItem(reloadCommand);
		}

		webView = new WebView(talnolorContext.getTalnolorApp());
		// setLayerType exists from API level 11, so older devices skip the software layer.
		if (AppHelper.getSdkVersion() >= 11)
		{
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // render in software
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString(AppHelper.buildUserAgent(talnolorContext));
		// The viewport text is appended after a semicolon only when the controller also has
		// DBVERSIONSTRING; otherwise the plain app user agent is set again.
		if (viewPort != null && talnolorContext.getController().hasKey("DBVERSIONSTRING"))
		{
			settings.setUserAgentString(settings.getUserAgentString() + ";" + viewPort);
		}
		else
		{
			settings.setUserAgentString(AppHelper.buildUserAgent(talnolorContext));
		}
		// JavaScript is needed by runJavaScript, the logout script and the setCurrentLocation call
		// in handleUrl.
		settings.setJavaScriptEnabled(true);
		webView.clearCache(true);

		webView.setWebChromeClient(new WebPageChromeClient(this));
		// The logout URL doubles as the view client's close prefix, so navigating to it returns to
		// parentPage.
		webView.setWebViewClient(new WebPageViewClient(this, logoutUrl, sameHostLinks));

		content.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0));

		container.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The progress bar is added last so that the FrameLayout draws it centred over the web
		// content.
		progressBar = ViewBuilder.createLargeProgressBar(talnolorContext.getTalnolorApp());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container.addView(progressBar, params);
	}

	/**
	 * Handles links in the app's custom scheme that WebPageViewClient passes on; any other URL is
	 * parsed and handed to DeepLinkHandler.
	 */
	void handleUrl(String url)
	{
		// The title is everything after the first '=': a link ending in "Title=Home" shows "Home".
		if (url.startsWith("sbahnberlin://setTitle?Title="))
		{
			// set title
			String title = url.substring(url.indexOf('=') + 1);
			titleView.setText(title);
		}
		else if (url.equals("sbahnberlin://getLocation"))
		{
			// fetch and pass location
			GpsLocationTracker.getInstance(talnolorContext).requestLastKnown();

			int longitude = GpsLocationTracker.getInstance(talnolorContext).getLongitudeE6();
			int latitude = GpsLocationTracker.getInstance(talnolorContext).getLatitudeE6();

			// Coordinates are whole microdegrees. A zero in either one counts as no known fix, so
			// the page is not called yet.
			if ((latitude != 0) && (longitude != 0))
			{
				// call now
				String call = String.format(Locale.US, "javascript:setCurrentLocation(%f, %f)", (double)latitude / 1E6, (double)longitude / 1E6);
				// Locale.US keeps a dot as the decimal separator so that JavaScript parses the
				// numbers; for example, 52500000 becomes 52.500000.
				webView.loadUrl(call);
			}

			// request new
			MapLocationListener listener = new MapLocationListener(this, latitude, longitude);
			// A fresh fix is requested in every case, and the listener is given the coordinates
			// read above.
			GpsLocationTracker.getInstance(talnolorContext).requestLocation(10000, 1000, 60000, listener);
		}
		else
		{
			Uri requestUri = Uri.parse(url);
			DeepLinkHandler.handleDeepLink(talnolorContext, requestUri);
		}
	}

	/**
	 * Resets and shows the progress bar, then loads url when it is set and the stored HTML
	 * otherwise; with neither, nothing is loaded.
	 */
	public void loadContent(boolean clearHistory)
	{
		// reset & show progress
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		// load source
		if ((url != null) && (url.length() > 0))
		{
			webView.loadUrl(url);
		}
		else if ((htmlData != null) && (htmlData.length() > 0))
		{
			webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
		}

		this.clearHistory = clearHistory;
	}

	@Override
	public View getContentView()
	{
		return container;
	}

	@Override
	public void onShowContent()
	{
		super.onShowContent();

		if (loadPending)
		{
			loadPending = false;
			loadContent(false);
		}
	}

	@Override
	public void onCommand(Command c, TalnolorFragment  page)
	{
		if (c == backCommand)
		{
			// With a logout URL, back runs a script that follows the page's logout link or, if
			// there is none, opens logoutUrl. When the resulting URL starts with logoutUrl, the
			// close prefix check in WebPageViewClient returns to parentPage.
			if (logoutUrl != null)
			{
				// trigger logout
				runJavaScript("if(document.getElementById('link-logout')) document.location = document.getElementById('link-logout').getAttribute('href'); else document.location = '" + logoutUrl + "';");
			}
			else if (webView.canGoBack())
			{
				webView.goBack();
			}
			else
			{
				// No history left, so the page is left for parentPage.
				talnolorContext.getTalnolorApp().navigateInCurrentStack(parentPage, parentPage, 9);
			}
		}
		else if (c == reloadCommand)
		{
			webView.reload();
		}
		else if (c.equals(titleCommand))
		{
			// The title command is matched with equals rather than identity, and it opens the
			// options menu.
			talnolorContext.getTalnolorApp().openOptionsMenu();
		}
		else
		{
			// Every other command goes to the MainMenuHandler that was set up in the constructor.
			commandHandler.onAction(c);
		}
	}

	public void runJavaScript(String js)
	{
		// Runs the script in the current page through a javascript: URL.
		webView.loadUrl("javascript:" + js);
	}

	/**
	 * Returns the cached value at once without waiting for the loader posted to the UI thread, so
	 * a call can return null.
	 */
	public static synchronized String getUserAgent(AppContext talnolorContext)
	{
		if (userAgent == null)
		{
			talnolorContext.getTalnolorApp().runOnUiThread(new UserAgentLoader(talnolorContext));
		}
		return userAgent;
	}

	public void registerUrlCommand(String urlEnding, Runnable command)
	{
		if (urlCommands == null)
		{
			urlCommands = new Hashtable<String, Runnable>();
		}

		// A later registration with the same key replaces the earlier command.
		urlCommands.put(urlEnding, command);
	}

	public MainMenuHandler getCommandHandler()
	{
		return commandHandler;
	}

    public PushSubscription getTheme() {
        return this;
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
