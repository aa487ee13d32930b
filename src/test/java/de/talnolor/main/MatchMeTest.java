package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.talnolor.StandInServer;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: on a train, the user picks "Current trip" in the location finder; the app sends its GPS trace and lists the trains it may be on. */
@RunWith(RobolectricTestRunner.class)
public class MatchMeTest {
	/** A line that runs all day, every ten minutes, 30 minutes from Ostkreuz to Westend: trains are always between them. */
	@Rule
	public final StandInServer server = new StandInServer(
			"station 1|Ostkreuz|13.50|52.52\nstation 2|Westend|13.40|52.52\nline S 9|16|1@0 2@30|00:00-23:50/10\n");

	/** The phone at the given place asks for its current trip from the connection form's start field. */
	private static JourneyUi currentTripAt(double latitude, double longitude) {
		JourneyUi ui = new JourneyUi();
		// Granted before "Current trip" is picked, so the app can ask for fixes.
		shadowOf(ui.app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(0);
		ui.pickLocation("", "Current trip");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Accuracy of 20 m.
		here.setAccuracy(20);
		// Sends a fix every 500 ms, up to 20 times (10 s), until the app's match list is on top.
		// Each fix is stamped with the time it is sent.
		for (int i = 0; i < 20 && !(ui.app.getTopFragment(true) instanceof MatchOverviewScreen); i++) {
			here.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) ui.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			JourneyUi.run(500);
		}
		ui.waitFor(MatchOverviewScreen.class);
		return ui;
	}

	/**
	 * Between the two stations: the three trains of each direction running now, each 30 minutes from one to the other;
	 * a picked train opens the connection form from that train ("Stay on the train"), which searches on from it.
	 */
	@Test
	public void onTheLineTheTrainsRunningThereAreListedAndAPickedOneSearchesOnFromIt() {
		// Halfway between the two stations on the line.
		JourneyUi ui = currentTripAt(52.52, 13.45);
		List<String> shown = ui.screenTexts();
		// 12 texts are six trains, each with a title and a text of departure and arrival, three
		// per direction.
		assertEquals(shown.toString(), 12, shown.size());
		for (int i = 0; i < shown.size(); i += 2) {
			boolean west = shown.get(i).equals("S 9 To Westend");
			assertTrue(shown.get(i), west || shown.get(i).equals("S 9 To Ostkreuz"));
			Matcher m = Pattern.compile("dep (\\d\\d):(\\d\\d) (\\w+)\narr (\\d\\d):(\\d\\d) (\\w+)").matcher(shown.get(i + 1));
			assertTrue(shown.get(i + 1), m.matches());
			// Departure and arrival stations must follow the train's direction.
			assertEquals(west ? List.of("Ostkreuz", "Westend") : List.of("Westend", "Ostkreuz"), List.of(m.group(3), m.group(6)));
			int dep = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
			int arr = Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
			// Adding 1440 keeps rides across midnight right: dep 23:50, arr 00:20 gives (20 − 1430
			// + 1440) % 1440 = 30.
			assertEquals(30, (arr - dep + 1440) % 1440);
		}
		// Three to Westend means the other three run to Ostkreuz.
		assertEquals(3, Collections.frequency(shown, "S 9 To Westend"));

		// the first train to Westend, picked: the connection form from that train; with a destination, the connections
		// from it, the picked run first
		Matcher picked = Pattern.compile("dep (\\d\\d:\\d\\d) Ostkreuz\narr (\\d\\d:\\d\\d) Westend").matcher(shown.get(shown.indexOf("S 9 To Westend") + 1));
		assertTrue(picked.matches());
		ui.tapRow("S 9 To Westend");
		ui.waitFor(ConnectionRequestScreen.class);
		// The form's start is now the picked train, shown by its name.
		assertEquals("S 9", ui.screenTexts().get(0));
		ui.tapRow(2);
		ui.pickLocation("West", "Westend");
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow("Search");
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Connections from your train");
		List<String> found = ui.screenTexts();
		assertEquals(found.toString(), List.of("Ostkreuz", "Westend", "Stay on the train"), found.subList(0, 3));
		int first = 0;
		// The first text of the form hh:mm starts the first connection; texts before it are the
		// header.
		while (!found.get(first).matches("\\d\\d:\\d\\d")) {
			first++;
		}
		// The picked run must come first, with the same departure and arrival.
		assertEquals(found.toString(), List.of(picked.group(1), picked.group(2)), found.subList(first, first + 2));
	}

	/** Far from any line: no train matches, and the overview says so. */
	@Test
	public void awayFromTheLinesNoTrainMatches() {
		JourneyUi ui = currentTripAt(52.60, 13.60);
		// Nothing but the overview's note is shown.
		assertEquals(List.of("No connections found."), ui.screenTexts());
	}
}
