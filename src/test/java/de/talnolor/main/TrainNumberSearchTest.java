package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import de.talnolor.StandInServer;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the user types a train number in the train search and reads the trains the server found. */
@RunWith(RobolectricTestRunner.class)
public class TrainNumberSearchTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** Train 4213: the one run with that number, the Bus 42 leaving Ginsterhöhe at 09:05; tapped, it shows its stops. */
	@Test
	public void searchFindsTheOneTrainWithTheNumber() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("trainsearch");
		ui.waitFor(DetailListener.class);
		JourneyUi.find(ui.content(), EditText.class).setText("4213");
		ui.tapRow("Search");

		ui.waitFor(TrainSearchScreen.class);
		ui.waitForText("Bus 42");
		List<String> shown = ui.screenTexts();
		assertEquals("Trains named 4213", shown.get(0));
		// Exactly once: the server has one run with this number, and it must not be listed twice.
		assertEquals(shown.toString(), 1, Collections.frequency(shown, "Bus 42"));
		assertEquals(1, Collections.frequency(shown, "Ginsterhöhe -> Ilmensee"));
		ui.tapRow("Bus 42");
		ui.waitFor(StopoverInfoScreen.class);
		ui.waitForText("Ilmensee");
		shown = ui.screenTexts();
		// The first stop has only a departure and the last only an arrival; Holunderstraße shows
		// 09:21 twice, arrival and departure.
		int first = shown.indexOf("09:05");
		assertTrue(shown.toString(), first > 0);
		assertEquals(List.of("09:05", "Ginsterhöhe", "09:21", "09:21", "Holunderstraße", "09:36", "Ilmensee"), shown.subList(first, first + 7));
	}

	/** "Search" with no train number: the app asks for the number. */
	@Test
	public void searchWithoutNumberAsksForTheNumber() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("trainsearch");
		ui.waitFor(DetailListener.class);
		JourneyUi.run(500);
		ui.tapRow("Search");
		// Waits at most 250 × 20 ms = 5 s for the dialog; if none shows, the assertion below
		// fails.
		for (int i = 0; i < 250 && JourneyUi.dialog() == null; i++) {
			JourneyUi.run(20);
		}
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("<body>Please enter a train number.</body>"));
	}

	/** With "Time" ticked, train 708 (the IC 7 leaving Cedernplatz at 19:00) is found only when the time in the form is no later. */
	@Test
	public void searchWithTimeListsOnlyTheRunsFromThatTimeOn() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("trainsearch");
		ui.waitFor(DetailListener.class);
		JourneyUi.find(ui.content(), EditText.class).setText("708");
		JourneyUi.withText(ui.content(), "Time").performClick();
		JourneyUi.run(300);
		List<String> form = ui.screenTexts();
		String[] hhmm = form.get(form.indexOf("Time") + 1).split(":");
		// Minutes since midnight of the form's time, which is the current time, so the expectation
		// holds at any hour: 18:30 gives 1110 ≤ 1140 and one run; 19:05 gives 1145 and none.
		int from = Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
		int runs = 19 * 60 >= from ? 1 : 0;
		ui.tapRow("Search");

		ui.waitFor(TrainSearchScreen.class);
		ui.waitForText(runs > 0 ? "IC 7" : "No trains found.");
		List<String> shown = ui.screenTexts();
		assertEquals(shown.toString(), runs, Collections.frequency(shown, "IC 7"));
	}
}
