/*
 * Passes positions from map interaction to a web view, which gets them through a JavaScript call.
 * A drag with no position (0, 0) asks the GPS tracker once for the device location, with this
 * listener as the callback.
 */
package de.talnolor.framework;

import java.util.Locale;

class MapLocationListener implements de.talnolor.main.MapInteractionListener
{
  final PushSubscription host;

	final int lat;

	final int lon;

	/**
	 * Set once the first location request has been sent, so later empty drags don't request again.
	 */
	boolean requested;

	MapLocationListener(PushSubscription host, int lat, int lon)
	{
		this.host = host;
		this.lat = lat;
		this.lon = lon;

		requested = false;
	}

	@Override
	public void onDragMove(int lat, int lon, float radius)
	{
		// Ohne Position --> dafür Handy Position bestimmen

		if (lat == 0 && lon == 0)
		{
			if (!requested)
			{
				// Set before the request, so a call that comes back during it takes the else
				// branch.
				requested = true;

				GpsLocationTracker.getInstance(host.talnolorContext).requestLocation(20000L, Integer.MAX_VALUE,
						60000L, this);
			}
			else
			{
				// Nachfolgende Verschiebungen

				onDragStart(lat, lon, -1);
			}
		}
		else
		{
			// Manuelle Positionierung

			onDragStart(lat, lon, radius);
		}
	}

	@Override
	public void onReset()
	{
	}

	@Override
	public void onDragStart(int lat, int lon, float radius)
	{
		// Position an die Karte weitergeben

		if (lat != this.lat || lon != this.lon)
		{
			// Integer coordinates are scaled down by one million; 52520000 becomes 52.52.
			double lati = (double) lat / 1000000;
			double longi = (double) lon / 1000000;

			// Locale.US keeps the decimal point as a dot, so the JavaScript parses it; a German
			// locale would write a comma.
			host.webView.loadUrl(String.format(Locale.US,
					"javascript:setCurrentLocation(%f, %f)", Double.valueOf(lati),
					Double.valueOf(longi)));
		}
	}

	@Override
	public void onSelect(int code)
	{
	}

	@Override
	public void onDragEnd(int lat, int lon, float radius)
	{
		// End positions are only passed on after a location request has been made.
		if (requested)
		{
			onDragStart(lat, lon, radius);
		}
	}
}
