package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.framework.BasePage;
import de.talnolor.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the user fills the connection form, taps search and reads the connections the server found. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSearchJobTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** Fills start, destination and departure time in the form and taps search. */
	static JourneyUi search(String fromTyped, String from, String toTyped, String to, int hour, int minute) {
		JourneyUi ui = new JourneyUi();
		ui.waitFor(ConnectionRequestScreen.class);
		// Row 0 of the form is the start; searchTo uses row 2 for the destination and row 3 for
		// the time.
		ui.tapRow(0);
		ui.pickLocation(fromTyped, from);
		return searchTo(ui, toTyped, to, hour, minute);
	}

	/** In the form: fills the destination (to null: typed and confirmed with OK, no suggestion picked) and the departure time, and taps search. */
	static JourneyUi searchTo(JourneyUi ui, String toTyped, String to, int hour, int minute) {
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(2);
		if (to == null) {
			// Only typed and confirmed, so the search itself has to look the name up.
			JourneyUi.find(ui.app.getWindow().getDecorView(), EditText.class).setText(toTyped);
			ui.tapMenu("OK");
		} else {
			ui.pickLocation(toTyped, to);
		}
		// Back in the form after the finder closes, before the time row can be tapped.
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(3);
		JourneyUi.pickTime(hour, minute);
		ui.tapRow("Search");
		return ui;
	}

	/** Erlenbrück to Ilmensee, leaving at 14:05: the overview lists the connections from 14:10 on. */
	@Test
	public void searchShowsConnectionsBetweenTheAskedStationsAfterTheAskedTime() throws Exception {
		JourneyUi ui = search("Erlen", "Erlenbrück", "Ilmen", "Ilmensee", 14, 5);

		ui.waitFor(ConnectionOverview.class);
		// Waiting for "Later" as well makes sure the connection list, not only the screen, is
		// there.
		ui.waitForText("Later");
		List<String> shown = ui.screenTexts();
		assertEquals("Erlenbrück", shown.get(0));
		assertEquals("Ilmensee", shown.get(1));
		// each connection: departure, arrival, changes, duration (RE 1 at :10, walk, Bus 42 to Ilmensee)
		int first = shown.indexOf("14:10");
		// Index 0 is the start station, so the first time must lie after it.
		assertTrue(shown.toString(), first > 0);
		// 1:26 is 14:10 to 15:36; 1x counts the one change from RE 1 to Bus 42.
		assertEquals(List.of("14:10", "15:36", "1x", "1:26"), shown.subList(first, first + 4));
		assertTrue(shown.toString(), shown.contains("15:10") && shown.contains("16:10"));
		// 13:10 is before the asked 14:05, so it must not be listed.
		assertTrue(shown.toString(), !shown.contains("13:10"));
	}

	/** Later connections load below the first page; a connection's detail shows its rides and the walk between them. */
	@Test
	public void laterPageAndDetailOfAConnectionWithAWalk() throws Exception {
		JourneyUi ui = search("Erlen", "Erlenbrück", "Ilmen", "Ilmensee", 14, 5);
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");

		ui.tapRow("Later");
		// Waits for 17:10 so the later page has loaded before its row is tapped.
		ui.waitForText("17:10");
		ui.tapRow("17:10");

		// The walk fills the gap from RE 1 reaching Cedernplatz at 17:54 to Holunderstraße at
		// 17:59, 5 minutes, before Bus 42 at 18:21.
		ui.waitFor(ConnectionDetailPage.class);
		// times, stops and platforms: RE 1 to Cedernplatz, a walk to Holunderstraße, Bus 42 to Ilmensee
		assertEquals(List.of("17:10", "Erlenbrück", "1", "RE 1", "→ Cedernplatz", "17:54", "17:54", "Cedernplatz", "2",
				"Walk 5 minutes", "17:59", "18:21", "Holunderstraße", "Bus 42", "→ Ilmensee", "18:36", "Ilmensee"), ui.screenTexts());
	}

	/** A station no line reaches: the server finds no connection, and the app says so in its error dialog. */
	@Test
	public void noConnectionFromTheServerIsShownAsAnError() throws Exception {
		// Gamma Insel is on no line: RE 9 only runs between stations 1 and 2.
		String timetable = "station 1|Alpha|13.40|52.52\nstation 2|Beta|13.45|52.54\nstation 3|Gamma Insel|13.50|52.57\n"
				+ "line RE 9|8|1@0 2@10|08:00-20:00/60\n";
		// Started with this timetable instead of the one start(null) serves.
		server.start(timetable);
		JourneyUi ui = search("Alph", "Alpha", "Gamma", "Gamma Insel", 9, 0);

		// Polls up to 500 rounds of run(20) for the error dialog.
		for (int i = 0; i < 500 && JourneyUi.dialog() == null; i++) {
			JourneyUi.run(20);
		}
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("No connection"));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionRequestScreen.class);
		// The form keeps the destination after the error.
		assertTrue(ui.screenTexts().contains("Gamma Insel"));
	}

	/** Opens the detail of the 14:10 connection from Erlenbrück to Ilmensee (RE 1, a walk, Bus 42). */
	private static JourneyUi detailOfThe1410() {
		JourneyUi ui = search("Erlen", "Erlenbrück", "Ilmen", "Ilmensee", 14, 5);
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		ui.tapRow("14:10");
		ui.waitFor(ConnectionDetailPage.class);
		return ui;
	}

	/** "Show on map" in the detail draws the line of each ride through its stops, and the walk between them. */
	@Test
	public void detailShowsTheRouteOfEachRideOnTheMap() throws Exception {
		JourneyUi ui = detailOfThe1410();
		ui.tapMenu("Show on map");

		BasePage map = ui.waitFor(BasePage.class);
		List<String> drawn = new ArrayList<String>();
		// One route for the whole connection: its stops come in drawing order across both rides
		// and the walk.
		for (ItemSnapshot point : map.getRoutes().get(0).getStops()) {
			drawn.add(point.title);
		}
		// RE 1 from Erlenbrück along its stops to Cedernplatz, the walk, Bus 42 to Ilmensee
		assertEquals(List.of("Erlenbrück", "Dünenweg", "Alpha Hauptbahnhof", "Birkenhain", "Cedernplatz", "Holunderstraße",
				"Ilmensee"), drawn);
		// each point where its stop is: Dünenweg at 52.4802 N
		assertEquals(52480200, map.getRoutes().get(0).getStops()[1].getWidth());
	}

	/** Back from the map of a connection shows its detail, and Back again the overview it was picked from. */
	@Test
	public void backFromTheMapReturnsThroughTheDetailToTheOverview() throws Exception {
		JourneyUi ui = detailOfThe1410();
		ui.tapMenu("Show on map");
		ui.waitFor(BasePage.class);
		ui.back();
		ui.waitFor(ConnectionDetailPage.class);
		ui.back();
		ui.waitFor(ConnectionOverview.class);
	}

	/** The stops icon of a ride in the detail shows the stops it passes between boarding and alighting. */
	@Test
	public void detailShowsTheStopsOfARide() throws Exception {
		JourneyUi ui = detailOfThe1410();
		ui.tapRowIcon("RE 1");
		ui.waitForText("Dünenweg");

		List<String> shown = ui.screenTexts();
		// From the RE 1 row on: its direction, then arrival and departure times ahead of each
		// stop, 14 texts up to Cedernplatz.
		int ride = shown.indexOf("RE 1");
		assertEquals(List.of("RE 1", "→ Cedernplatz", "14:19", "14:19", "Dünenweg", "14:31", "14:31", "Alpha Hauptbahnhof", "14:43",
				"14:43", "Birkenhain", "14:54", "14:54", "Cedernplatz"), shown.subList(ride, ride + 14));
		// Only the RE 1 stops are expanded; the rest of the connection still follows them.
		assertTrue(shown.toString(), shown.subList(ride + 14, shown.size()).containsAll(List.of("Holunderstraße", "Bus 42", "Ilmensee")));
	}

	/** A destination typed, not picked from the suggestions, is looked up as the finder does: its one match is searched to. */
	@Test
	public void typedDestinationIsLookedUp() throws Exception {
		// With to null, "Ginsterhöhe" is typed and confirmed, not picked.
		JourneyUi ui = search("Ficht", "Fichtenau", "Ginsterhöhe", null, 9, 25);

		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		List<String> shown = ui.screenTexts();
		assertEquals("Ginsterhöhe", shown.get(1));
		// Departure 09:31 and arrival 09:39, the two texts from 09:31 on.
		assertEquals(List.of("09:31", "09:39"), shown.subList(shown.indexOf("09:31"), shown.indexOf("09:31") + 2));
	}

	/** A typed name that fits several places opens the app's choice list; the place picked there is searched to. */
	@Test
	public void typedNameOfSeveralPlacesOffersTheChoice() throws Exception {
		// "Alpha" fits both Alpha stations, so the search stops at the choice list first.
		JourneyUi ui = search("Ficht", "Fichtenau", "Alpha", null, 13, 0);

		ui.waitFor(ItemSelectionTask.class);
		ui.waitForText("Alpha Nord");
		assertTrue(ui.screenTexts().toString(), ui.screenTexts().contains("Alpha Hauptbahnhof"));
		ui.tapRow("Alpha Nord");
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		// Index 1 is the destination shown in the overview.
		assertEquals("Alpha Nord", ui.screenTexts().get(1));
	}

	/** A typed name the server doesn't know: the app says that it found nothing. */
	@Test
	public void unknownTypedDestinationGetsTheAppsMessage() throws Exception {
		JourneyUi ui = search("Ficht", "Fichtenau", "Wacholderstieg", null, 9, 25);

		String message = JourneyUi.waitForMessage();
		assertTrue(message, message.contains("Nothing found."));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionRequestScreen.class);
		// The unmatched text stays in the form.
		assertTrue(ui.screenTexts().toString(), ui.screenTexts().contains("Wacholderstieg"));
	}

	/** The app's link to its connection form with a start (as the AR view's "Connection from here" sends it): the start named is looked up. */
	@Test
	public void queryLinkStartIsLookedUp() throws Exception {
		// The link supplies only the start, so searchTo fills just the destination and time.
		JourneyUi ui = searchTo(new JourneyUi(new Intent(Intent.ACTION_VIEW, Uri.parse("navigator://query?S=Birkenhain"))),
				"Dünen", "Dünenweg", 12, 0);

		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		List<String> shown = ui.screenTexts();
		assertEquals(List.of("12:21", "12:45"), shown.subList(shown.indexOf("12:21"), shown.indexOf("12:21") + 2));
	}

	/** A maps link with start and destination names opens the form with them; its search looks both up. */
	@Test
	public void mapsLinkPlacesAreLookedUp() throws Exception {
		// The link names both places, so only the time is set before Search.
		JourneyUi ui = new JourneyUi(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=Fichtenau&daddr=Alpha+Nord")));
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(3);
		JourneyUi.pickTime(13, 0);
		ui.tapRow("Search");

		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		List<String> shown = ui.screenTexts();
		assertEquals(List.of("13:08", "13:19"), shown.subList(shown.indexOf("13:08"), shown.indexOf("13:08") + 2));
	}
}
