package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: on a station's page the user looks for points of interest of one kind, nearest first, and goes from one. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** Museums near Alpha Hauptbahnhof: the three museums, nearest first; the nearest one is the start of a search. */
	@Test
	public void museumsNearAStationNearestFirstAndOnePickedIsTheStart() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("location");
		ui.waitFor(LocationInfoScreen.class);
		JourneyUi.run(300);
		// Row 0 picks the station whose page is shown; "Alpha H" is typed and the match is chosen.
		ui.tapRow(0);
		ui.pickLocation("Alpha H", "Alpha Hauptbahnhof");
		ui.waitForText("From Alpha Hauptbahnhof");
		ui.tapRow("Nearby stations");
		ui.waitFor(PoiSelectionScreen.class);
		assertEquals(List.of("Continue", "Station", "Museums", "Restaurants", "Parks"), ui.screenTexts());
		// Station starts ticked, so this tap unticks it, and the next tap ticks Museums, leaving
		// only the museums.
		ui.tapCheckBox("Station");
		ui.tapCheckBox("Museums");
		ui.tapRow("Continue");

		ui.waitFor(ItemSelectionTask.class);
		ui.waitForText("Heimatmuseum");
		// "Show on map" comes first, then name and distance pairs in ascending distance.
		assertEquals(List.of("Show on map", "Stadtmuseum", "[241m]", "Technikmuseum", "[3.2km]", "Heimatmuseum", "[8.1km]"), ui.screenTexts());
		ui.tapRow("Stadtmuseum");
		ui.waitForText("From Stadtmuseum");
		ui.tapRow("From Stadtmuseum");
		ui.waitFor(ConnectionRequestScreen.class);
		assertEquals("Stadtmuseum", ui.screenTexts().get(0));
		// Row 2 is the destination.
		ui.tapRow(2);
		ui.pickLocation("Birk", "Birkenhain");
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow("Search");
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		assertTrue(ui.screenTexts().toString(), ui.screenTexts().contains("Birkenhain"));
	}
}
