/*
 * Sends usage pings set up by the ENABLE_WEBBUG and URL_WEBBUG_* config keys, either through a
 * shared analytics tracker or as a plain HTTP request in the background. startTracking and
 * stopTracking keep a count; the tracker is built on a start with WEBBUG_USE_GA set to 1 and is
 * released when the count drops to zero. sendWebBug maps a type number to a URL path. In HTTP mode
 * it adds the host, fills in the version and starts a thread running a new instance, whose run
 * fetches the URL and throws the answer away.
 */
package de.talnolor.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.talnolor.main.TalnolorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ProgressHelper implements Runnable
{
	private String url;

	/**
	 * Number of enabled startTracking calls not yet matched by stopTracking.
	 */
	private static int activeCount = 0;

	private static com.google.android.apps.analytics.i analyticsTracker;

	private AppContext context;

	private ProgressHelper(AppContext context, String url)
	{
		this.url = url;
		this.context = context;
	}

	/**
	 * Startet Nutzungsmessungen
	 */
	public static synchronized void startTracking(AppContext context)
	{
		boolean useGa;

		// Webbug aktiv?

		if (!context.getController().hasKey("ENABLE_WEBBUG")
				|| context.getController().getConfig("ENABLE_WEBBUG").equals("0"))
		{
			// When the web bug is off, the count is not raised.
			return;
		}

		// Nutzung von Google Analytics?

		useGa=(context.getController().hasKey("WEBBUG_USE_GA") &&
						context.getController().getConfig("WEBBUG_USE_GA").equals("1"));

		if (useGa)
		{
			if (analyticsTracker == null)
			{
				analyticsTracker = com.google.android.apps.analytics.i.a();
			}

			analyticsTracker.a(context.getController()
					.getConfig("WEBBUG_GA_USER"), context.getContext());
			analyticsTracker.a(true);
		}

		// Counted in both modes, so each enabled start needs one matching stopTracking.
		activeCount++;
	}

	/**
	 * Stoppt Nutzungsmessungen
	 *
	 */
	public static synchronized void stopTracking()
	{
		if (activeCount > 0)
		{
			activeCount--;

			// Only the stop that brings the count back to zero tears the tracker down; two starts
			// and one stop keep it alive.
			if (analyticsTracker != null && activeCount < 1)
			{
				analyticsTracker.b();
				analyticsTracker.d();
				analyticsTracker = null;
			}
		}
	}

	/**
	 * Sendet eine Nutzungsmessung des angegebenen Typs
	 *
	 * @param context AppContext
	 * @param type Art der Messung
	 */
	public static void sendWebBug(AppContext context, int type)
	{
		String url = "";
		TalnolorConfig config = context.getController();
		boolean useGa;

		// Keine Parameter?

		if (!config.hasKey("ENABLE_WEBBUG")
				|| config.getConfig("ENABLE_WEBBUG").equals("0"))
			return;

		// Nutzung von Google Analytics?

		useGa=(config.hasKey("WEBBUG_USE_GA") &&
						config.getConfig("WEBBUG_USE_GA").equals("1"));

		// URL-Abfrage

		try
		{
			// URL des Webbugs

			String bugUrl = config.getConfig("URL_WEBBUG_HOST");

			// Types 0 to 12 each select one configured path; any other type returns without
			// sending.
			switch (type)
			{
				// App wurde installiert

				case 0:
					url = config.getConfig("URL_WEBBUG_INSTALL");
					Log.i("Statistics", "Installation");
					break;

				// Verbindung wurde abgefragt

				case 1:
					url = config.getConfig("URL_WEBBUG_CONNECTION");
					Log.i("Statistics", "Connection request");
					break;

				// Fahrplan wurde abgefragt

				case 2:
					url = config.getConfig("URL_WEBBUG_STATION_TABLE");
					Log.i("Statistics", "Timetable request");
					break;

					// Echtzeitinformationen

				case 3:
					url = config.getConfig("URL_WEBBUG_REALTIME");
					break;

					// Verkehrsinformationen

				case 4:
					url = config.getConfig("URL_WEBBUG_TRAFFIC");
					break;

				// Favorit gespeichert

				case 5:
					url = config.getConfig("URL_WEBBUG_SAVE_FAVORITE");
					break;

				// Favorit geoeffnet
				case 6:
					url = config.getConfig("URL_WEBBUG_OPEN_FAVORITE");
					break;

				// Ortung
				case 7:
					url = config.getConfig("URL_WEBBUG_LOCATING");
					break;

				// Meldung eines Alarms wird angezeigt
				case 8:
					url = config.getConfig("URL_WEBBUG_ALERT");
					break;

				// Echtzeitkarte
				case 9:
					url = config.getConfig("URL_WEBBUG_LIVEMAP");
					break;

				// Meldung beim Zugmatching
				case 10:
					url = config.getConfig("URL_WEBBUG_MATCHME");
					break;

				// Abfrage im Einzelfeld
				case 11:
					url = config.getConfig("URL_WEBBUG_ONEFIELD");
					break;

				// Abfrage zur Ausleihe
				case 12:
					url = config.getConfig("URL_WEBBUG_RENTALS");
					break;

				default:
					return;
			}

			// An empty configured path means this type is not tracked.
			if (!url.equals(""))
			{
				if (useGa)
				{
					// In analytics mode with no tracker started, the ping is dropped.
					if (analyticsTracker != null)
					{
						analyticsTracker.a(url);
						analyticsTracker.b();
					}
				}
				else
				{
					// The full URL is the host followed by the path; the version marker is filled
					// in afterwards.
					url = bugUrl + url;
					url = appendVersion(context.getContext(), url);

					Log.i("call", url);
					// Each ping runs on its own thread, so the caller does not wait for the
					// network.
					new Thread(new ProgressHelper(context, url)).start();
				}
			}

		}
		catch (Exception e)
		{
		}
	}

	public static String appendVersion(Context context, String url)
	{
		// A versionName of 4.2.1 turns the marker into 4-2-1. If the package lookup fails, the
		// marker is replaced by an empty string.
		if (url.contains("<WBVERSION>"))
		{
			String version = "";

			try
			{
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context
						.getPackageName(), 0);
				version = info.versionName;
				version = version.replace('.', '-');
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}

			url = url.replace("<WBVERSION>", version);
		}

		return url;
	}

	@Override
	public void run()
	{
		InputStream in = null;

		try
		{
			// Verbindungsaufbau

			URL u = new URL(url);
			URLConnection con = u.openConnection();

			// The user agent is set only when DBVERSIONSTRING is configured. Its base comes from
			// the http.agent property, or from PushSubscription if that is unset, and the ticket
			// extension is added after a semicolon.
			if (context.getController().hasKey("DBVERSIONSTRING"))
			{
				String agentstring = System.getProperty("http.agent", PushSubscription
						.getUserAgent(context));
				String extension = TicketsMenu.getUserAgent(context);
				con.setRequestProperty("User-Agent", agentstring + ";"
						+ extension);
			}

			// Ten-second limits on connecting and on each read keep the thread from hanging.
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);

			in = con.getInputStream();
			// The body is read in 1024-byte chunks and discarded; only the request itself is
			// needed.
			byte[] b = new byte[1024];

			while (in.read(b) != -1);
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Datenstroem beenden

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// ignore

				}
			}
		}
	}
}
