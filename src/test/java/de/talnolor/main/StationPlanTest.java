/*
 * Opens a station's page straight through navigateTo, taps its "Station plan" row and checks the
 * HTML the plan screen loads into its WebView. Every step waits by polling JourneyUi.run in 100 ms
 * rounds, at most 100 rounds.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import de.talnolor.StandInServer;
import de.talnolor.framework.LageplanScreen;
import de.talnolor.stubserver.JourneyPlannerServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationPlanTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** "Station plan" on a station's page shows the plan server's grid of tiles for the station. */
	@Test
	public void stationPlanShowsTheTilesOfTheStationsPlan() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		// The id 8000001 given here is the one the expected tile URL below must contain.
		app.navigateTo(LocationInfoScreen.createLocationScreen(app, new Location2("Alpha Hauptbahnhof", 8000001, 13404954, 52520008), null), null, "location", 12);
		View row = null;
		for (int i = 0; i < 100 && row == null; i++) {
			JourneyUi.run(100);
			row = JourneyUi.withText(app.getWindow().getDecorView(), "Station plan");
		}
		assertNotNull("no station plan row", row);
		// Climbs from the matched text view to the clickable row that holds it.
		while (!row.isClickable())
			row = (View) row.getParent();
		row.performClick();
		for (int i = 0; i < 100 && !(app.getTopFragment(true) instanceof LageplanScreen); i++)
			JourneyUi.run(100);
		assertTrue(app.getTopFragment(true) instanceof LageplanScreen);
		WebView web = JourneyUi.find(app.getTopFragment(true).getContentView(), WebView.class);
		// Waits until the WebView has been given data, since getLastLoadData stays null before.
		for (int i = 0; i < 100 && shadowOf(web).getLastLoadData() == null; i++)
			JourneyUi.run(100);
		String html = shadowOf(web).getLastLoadData().data;
		assertTrue(html.contains("http://localhost:" + JourneyPlannerServer.DEFAULT_PORT + "/lageplan/8000001/0/2/tile_0.png"));
		// Splitting on "<img " gives one piece more than there are tags, so the minus one counts
		// exactly eight tiles.
		assertEquals(8, html.split("<img ").length - 1);
	}
}
