package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.StandInServer;
import de.talnolor.framework.ShortcutDialogPage;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: the user picks a station in the departures form, sets the time and reads the departures the server found. */
@RunWith(RobolectricTestRunner.class)
public class DepartureBoardTest {
	@Rule
	public final StandInServer server = new StandInServer();

	private static void board(JourneyUi ui, int hour, int minute) {
		board(ui, "Birk", "Birkenhain", hour, minute, false);
		ui.waitForText("RE 1 → Erlenbrück");
	}

	/** Picks the station in the departures form, sets the time (and "Arrival" where asked) and taps "Search". */
	static void board(JourneyUi ui, String typed, String station, int hour, int minute, boolean arrival) {
		board(ui, typed, station, hour, minute, arrival, false);
	}

	/** As above; with nowFirst, "Now" is tapped in the picker before the time is set. */
	static void board(JourneyUi ui, String typed, String station, int hour, int minute, boolean arrival, boolean nowFirst) {
		board(ui, typed, station, hour, minute, arrival, nowFirst, 0);
	}

	/** As above, some days after (or, negative, before) the day that the picker shows. */
	static void board(JourneyUi ui, String typed, String station, int hour, int minute, boolean arrival, boolean nowFirst, int days) {
		ui.app.openStackLater("departure");
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow(0);
		ui.pickLocation(typed, station);
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow(1);
		if (nowFirst) {
			JourneyUi.waitForDialog().findViewById(R.id.nowButton).performClick();
		}
		if (days != 0) {
			NumberPicker date = JourneyUi.waitForDialog().findViewById(R.id.date);
			shadowOf(date).getOnValueChangeListener().onValueChange(date, date.getValue(), date.getValue() + days);
		}
		TimePicker time = JourneyUi.find(JourneyUi.waitForDialog().getWindow().getDecorView(), TimePicker.class);
		time.setHour(hour);
		time.setMinute(minute);
		if (arrival) {
			JourneyUi.dialog().findViewById(R.id.arrButton).performClick();
		}
		JourneyUi.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JourneyUi.run(300);
		ui.tapRow("Search");
		ui.waitFor(StationBoard.class);
	}

	/** Birkenhain from 14:05: the RE 1 both ways (to Erlenbrück at :21, to Cedernplatz at :43), in time order. */
	@Test
	public void boardShowsTheDeparturesOfTheStationFromTheAskedTime() {
		JourneyUi ui = new JourneyUi();
		board(ui, 14, 5);
		List<String> shown = ui.screenTexts();
		assertEquals("Birkenhain", shown.get(0));
		int first = shown.indexOf("14:21");
		assertTrue(shown.toString(), first > 0 && shown.get(first - 1).equals("Departure"));
		assertEquals("RE 1 → Erlenbrück", shown.get(first + 1));
		assertEquals(List.of("14:43", "RE 1 → Cedernplatz", "15:21", "RE 1 → Erlenbrück"), shown.subList(first + 2, first + 6));
	}

	/** "Now" tapped in the picker before the time is set: the board starts at the time set, not now. */
	@Test
	public void timeSetAfterNowIsTheOneAsked() {
		JourneyUi ui = new JourneyUi();
		board(ui, "Birk", "Birkenhain", 14, 5, false, true);
		ui.waitForText("RE 1 → Cedernplatz");
		List<String> shown = ui.screenTexts();
		int first = shown.indexOf("Departure") + 1;
		assertEquals(List.of("14:21", "RE 1 → Erlenbrück"), shown.subList(first, first + 2));
	}

	/** "Add to home screen" on a board opens the shortcut form, named after the board's station. */
	@Test
	public void boardOffersAShortcutNamedAfterItsStation() {
		JourneyUi ui = new JourneyUi();
		board(ui, 14, 5);
		ui.tapMenu("Add to home screen");
		ui.waitFor(ShortcutDialogPage.class);
		assertEquals(List.of("Shortcut", "Birkenhain"), ui.screenTexts().subList(0, 2));
	}

	/** "Departures after" asks again from the last departure shown (the next day's 20:43), and the board goes on from there. */
	@Test
	public void laterGoesOnFromTheLastDepartureShown() {
		JourneyUi ui = new JourneyUi();
		board(ui, 14, 5);
		List<String> first = ui.screenTexts();
		int last = first.indexOf("Departures after") - 2;
		assertEquals(List.of("20:43", "RE 1 → Cedernplatz"), first.subList(last, last + 2));
		ui.tapRow("Departures after");
		for (int i = 0; i < 500 && (ui.screenTexts().get(1).equals(first.get(1)) || !ui.screenTexts().contains("Departures after")); i++) {
			JourneyUi.run(20);
		}
		List<String> later = ui.screenTexts();
		assertTrue(later.toString(), !later.get(1).equals(first.get(1)));
		assertEquals(List.of("20:43", "RE 1 → Cedernplatz", "21:21", "RE 1 → Erlenbrück"), later.subList(3, 7));
	}

	/**
	 * Arrivals at Ilmensee from 16:40: each Bus 42 with its arrival time and where it comes from (Ginsterhöhe), and
	 * "Arrivals after" goes on from the last arrival shown (the next day's 22:06).
	 */
	@Test
	public void arrivalBoardShowsTimesAndOriginsAndGoesOn() {
		JourneyUi ui = new JourneyUi();
		board(ui, "Ilm", "Ilmensee", 16, 40, true);
		ui.waitForText("Arrivals after");
		List<String> first = ui.screenTexts();
		int row = first.indexOf("Arrival") + 1;
		assertEquals(List.of("17:06", "Bus 42 ← Ginsterhöhe", "17:36", "Bus 42 ← Ginsterhöhe"), first.subList(row, row + 4));
		int last = first.indexOf("Arrivals after") - 2;
		assertEquals(List.of("22:06", "Bus 42 ← Ginsterhöhe"), first.subList(last, last + 2));
		ui.tapRow("Arrivals after");
		for (int i = 0; i < 500 && (ui.screenTexts().get(1).equals(first.get(1)) || !ui.screenTexts().contains("Arrivals after")); i++) {
			JourneyUi.run(20);
		}
		List<String> later = ui.screenTexts();
		assertTrue(later.toString(), !later.get(1).equals(first.get(1)));
		assertEquals(List.of("22:06", "Bus 42 ← Ginsterhöhe", "06:36", "Bus 42 ← Ginsterhöhe"), later.subList(3, 7));
	}

	/** "Search" with no station in the form: the app asks for a station and stays in the form. */
	@Test
	public void searchWithoutStationAsksForAStation() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("departure");
		ui.waitFor(RequestFormScreen.class);
		JourneyUi.run(500);
		ui.tapRow("Search");
		for (int i = 0; i < 250 && JourneyUi.dialog() == null; i++) {
			JourneyUi.run(20);
		}
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("<body>Please enter a station.</body>"));
		JourneyUi.tapDialogButton();
		assertTrue(ui.waitFor(RequestFormScreen.class) instanceof RequestFormScreen);
	}
}
