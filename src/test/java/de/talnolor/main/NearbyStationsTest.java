package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.talnolor.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the phone knows where it is; the user asks for the stations nearby and reads them, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class NearbyStationsTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** From the app's start, at 52.5205 N 13.4040 E: "Nearby stations" on the own position's page, stations ticked in its POI form. */
	private static JourneyUi openNearbyStations() {
		JourneyUi ui = new JourneyUi();
		// Granted before the location page opens, so that the page may ask the LocationManager for
		// the position.
		shadowOf(ui.app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ui.app.openStackLater("location");
		ui.waitFor(LocationInfoScreen.class);
		// Gives the location page time to settle before the position is simulated.
		JourneyUi.run(300);
		// This fix has a GPS provider, an accuracy of 20 m and the current time, so it is a fresh
		// reading and not an old one.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5205);
		here.setLongitude(13.404);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		// Simulated only after the page is shown, so the page's location updates can receive it.
		shadowOf((LocationManager) ui.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		JourneyUi.run(300);
		ui.tapRow("Nearby stations");
		// the POI form: stations are ticked
		ui.waitFor(PoiSelectionScreen.class);
		ui.tapRow("Continue");

		ui.waitFor(ItemSelectionTask.class);
		// Ilmensee is the second-to-last text of the list (see the test below), so once it shows,
		// the whole list is in.
		ui.waitForText("Ilmensee");
		return ui;
	}

	/** At 52.5205 N 13.4040 E: Alpha Hauptbahnhof (85 m) first, then Alpha Nord and the others by distance. */
	@Test
	public void nearbyListsTheStationsAroundTheGpsPositionNearestFirst() {
		JourneyUi ui = openNearbyStations();
		List<String> shown = ui.screenTexts();
		int first = shown.indexOf("Alpha Hauptbahnhof");
		assertTrue(shown.toString(), first >= 0);
		// Each station is followed by its distance in brackets: metres below a kilometre (85m),
		// one decimal above it (1.2km).
		assertEquals(List.of("Alpha Hauptbahnhof", "[85m]", "Alpha Nord", "[1.2km]", "Fichtenau", "[2.9km]"), shown.subList(first, first + 6));
		// Ilmensee's distance is the last text, so the station itself is second to last.
		assertEquals("Ilmensee", shown.get(shown.size() - 2));
	}

	/** With GPS and network location off, "Nearby stations" tells the user that the position is unknown. */
	@Test
	public void nearbyTellsWhenThePositionIsUnknown() {
		JourneyUi ui = new JourneyUi();
		LocationManager manager = (LocationManager) ui.app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off, so the app can get no position at all.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ui.app.openStackLater("location");
		ui.waitFor(LocationInfoScreen.class);
		JourneyUi.run(300);
		ui.tapRow("Nearby stations");

		ui.waitFor(GpsPositionScreen.class);
		JourneyUi.waitForDialog();
		// The dialog's message is HTML, so the text is matched together with its body tags.
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("<body>Position unknown</body>"));
		assertEquals("Position unknown", ui.screenTexts().get(0));
	}

	/**
	 * A nearby station tapped opens its page, which offers its departures: they open the departures form for the
	 * station, and its search shows the station's board.
	 */
	@Test
	public void nearbyStationsPageOpensItsDepartures() {
		JourneyUi ui = openNearbyStations();
		ui.tapRow("Alpha Hauptbahnhof");

		ui.waitFor(LocationInfoScreen.class);
		ui.waitForText("Departures and arrivals");
		ui.tapRow("Departures and arrivals");
		ui.waitFor(RequestFormScreen.class);
		JourneyUi.run(500);
		assertEquals("Alpha Hauptbahnhof", ui.screenTexts().get(0));
		ui.tapRow("Search");
		ui.waitFor(StationBoard.class);
		ui.waitForText("Departures after");
		List<String> shown = ui.screenTexts();
		assertEquals("Alpha Hauptbahnhof", shown.get(0));
		// If "Departure" is missing, indexOf gives -1 and first becomes 0, which the check below
		// rejects.
		int first = shown.indexOf("Departure") + 1;
		// The first row after the heading is a time as hh:mm, followed by a line with an arrow.
		assertTrue(shown.toString(), first > 0 && shown.get(first).matches("\\d\\d:\\d\\d") && shown.get(first + 1).contains(" → "));
	}
}
