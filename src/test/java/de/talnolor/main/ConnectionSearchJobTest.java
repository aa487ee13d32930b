package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		ui.tapRow(0);
		ui.pickLocation(fromTyped, from);
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(2);
		ui.pickLocation(toTyped, to);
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
		ui.waitForText("Later");
		List<String> shown = ui.screenTexts();
		assertEquals("Erlenbrück", shown.get(0));
		assertEquals("Ilmensee", shown.get(1));
		// each connection: departure, arrival, changes, duration (RE 1 at :10, walk, Bus 42 to Ilmensee)
		int first = shown.indexOf("14:10");
		assertTrue(shown.toString(), first > 0);
		assertEquals(List.of("14:10", "15:36", "1x", "1:26"), shown.subList(first, first + 4));
		assertTrue(shown.toString(), shown.contains("15:10") && shown.contains("16:10"));
		assertTrue(shown.toString(), !shown.contains("13:10"));
	}

	/** Later connections load below the first page; a connection's detail shows its rides and the walk between them. */
	@Test
	public void laterPageAndDetailOfAConnectionWithAWalk() throws Exception {
		JourneyUi ui = search("Erlen", "Erlenbrück", "Ilmen", "Ilmensee", 14, 5);
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");

		ui.tapRow("Later");
		ui.waitForText("17:10");
		ui.tapRow("17:10");

		ui.waitFor(ConnectionDetailPage.class);
		// times, stops and platforms: RE 1 to Cedernplatz, a walk to Holunderstraße, Bus 42 to Ilmensee
		assertEquals(List.of("17:10", "Erlenbrück", "1", "RE 1", "→ Cedernplatz", "17:54", "17:54", "Cedernplatz", "2",
				"Walk 5 minutes", "17:59", "18:21", "Holunderstraße", "Bus 42", "→ Ilmensee", "18:36", "Ilmensee"), ui.screenTexts());
	}

	/** A station no line reaches: the server finds no connection, and the app says so in its error dialog. */
	@Test
	public void noConnectionFromTheServerIsShownAsAnError() throws Exception {
		String timetable = "station 1|Alpha|13.40|52.52\nstation 2|Beta|13.45|52.54\nstation 3|Gamma Insel|13.50|52.57\n"
				+ "line RE 9|8|1@0 2@10|08:00-20:00/60\n";
		server.start(timetable);
		JourneyUi ui = search("Alph", "Alpha", "Gamma", "Gamma Insel", 9, 0);

		for (int i = 0; i < 500 && JourneyUi.dialog() == null; i++) {
			JourneyUi.run(20);
		}
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("No connection"));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionRequestScreen.class);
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
		int ride = shown.indexOf("RE 1");
		assertEquals(List.of("RE 1", "→ Cedernplatz", "14:19", "14:19", "Dünenweg", "14:31", "14:31", "Alpha Hauptbahnhof", "14:43",
				"14:43", "Birkenhain", "14:54", "14:54", "Cedernplatz"), shown.subList(ride, ride + 14));
		assertTrue(shown.toString(), shown.subList(ride + 14, shown.size()).containsAll(List.of("Holunderstraße", "Bus 42", "Ilmensee")));
	}

	/** A destination typed as free text that the server doesn't know: the app says that a station is not known. */
	@Test
	public void unknownDestinationIsShownAsAnUnknownStation() throws Exception {
		JourneyUi ui = new JourneyUi();
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(0);
		ui.pickLocation("Erlen", "Erlenbrück");
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(2);
		JourneyUi.find(ui.app.getWindow().getDecorView(), EditText.class).setText("Zypressenhof");
		ui.tapMenu("OK");
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow("Search");

		for (int i = 0; i < 500 && JourneyUi.dialog() == null; i++) {
			JourneyUi.run(20);
		}
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("A station is not known."));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionRequestScreen.class);
		assertTrue(ui.screenTexts().toString(), ui.screenTexts().contains("Zypressenhof"));
	}
}
