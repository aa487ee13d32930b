package de.talnolor.main;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import de.talnolor.stubserver.JourneyPlannerServer;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the user types a train number in the train search and reads the trains the server found. */
@RunWith(RobolectricTestRunner.class)
public class TrainNumberSearchTest {
	private JourneyPlannerServer server;

	@Before
	public void startServer() throws Exception {
		server = new JourneyPlannerServer();
		server.start(JourneyPlannerServer.DEFAULT_PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Train 7: the IC 7 of the day, four runs each way between Alpha Hauptbahnhof and Cedernplatz. */
	@Test
	public void searchListsTheRunsOfTheTrainWithTheNumber() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("trainsearch");
		ui.waitFor(DetailListener.class);
		JourneyUi.find(ui.content(), EditText.class).setText("7");
		ui.tapRow("Search");

		ui.waitFor(TrainSearchScreen.class);
		ui.waitForText("IC 7");
		List<String> shown = ui.screenTexts();
		assertEquals("Trains named 7", shown.get(0));
		assertEquals(8, Collections.frequency(shown, "IC 7"));
		assertEquals(4, Collections.frequency(shown, "Alpha Hauptbahnhof -> Cedernplatz"));
		assertEquals(4, Collections.frequency(shown, "Cedernplatz -> Alpha Hauptbahnhof"));
	}

	/** With "Time" ticked, only the runs from the time in the form on are listed (the IC 7 starts at 7, 11, 15 and 19 o'clock). */
	@Test
	public void searchWithTimeListsOnlyTheRunsFromThatTimeOn() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("trainsearch");
		ui.waitFor(DetailListener.class);
		JourneyUi.find(ui.content(), EditText.class).setText("7");
		JourneyUi.withText(ui.content(), "Time").performClick();
		JourneyUi.run(300);
		List<String> form = ui.screenTexts();
		String[] hhmm = form.get(form.indexOf("Time") + 1).split(":");
		int from = Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
		int runs = 0;
		for (int start : new int[] { 7 * 60, 11 * 60, 15 * 60, 19 * 60 }) {
			runs += start >= from ? 2 : 0;
		}
		ui.tapRow("Search");

		ui.waitFor(TrainSearchScreen.class);
		ui.waitForText(runs > 0 ? "IC 7" : "No trains found.");
		List<String> shown = ui.screenTexts();
		assertEquals(shown.toString(), runs, Collections.frequency(shown, "IC 7"));
	}
}
