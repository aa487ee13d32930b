package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import de.talnolor.StandInServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the user types part of a name in the location finder, picks a station the server suggests, and finds it stored. */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocationTest {
	@Rule
	public final StandInServer server = new StandInServer();

	private static List<String> rows(JourneyUi ui) {
		ListView list = JourneyUi.find(ui.app.getWindow().getDecorView(), ListView.class);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// getView(i, null, list) builds each row afresh, so rows off screen are read too.
			rows.addAll(JourneyUi.texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** "alpha" finds both Alpha stations; the one picked fills the field and is offered again, stored, without typing. */
	@Test
	public void pickedSuggestionFillsTheFieldAndIsStored() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("departure");
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow(0);
		JourneyUi.find(ui.app.getWindow().getDecorView(), EditText.class).setText("alpha");
		// Suggestions arrive while the app runs: this polls up to 250 rounds of run(20) until the
		// last expected name shows.
		for (int i = 0; i < 250 && !rows(ui).contains("Alpha Nord"); i++) {
			JourneyUi.run(20);
		}
		// Compared as a set, so the order of the suggestions isn't checked.
		assertEquals(Set.of("Alpha Hauptbahnhof", "Alpha Nord"), new HashSet<String>(rows(ui)));
		ui.pickLocation("alpha", "Alpha Nord");

		ui.waitFor(RequestFormScreen.class);
		assertEquals("Alpha Nord", ui.screenTexts().get(0));
		assertTrue(StopCache.hasStation(ui.app, "Alpha Nord"));
		// Opened again without typing: the stored station must already be listed.
		ui.tapRow(0);
		// run(500) gives the finder time to fill its list.
		JourneyUi.run(500);
		assertTrue(rows(ui).toString(), rows(ui).contains("Alpha Nord"));
	}

	/** "markt" offers the server's address and POI with that name; the POI picked fills the field. */
	@Test
	public void finderOffersAddressesAndPois() {
		JourneyUi ui = new JourneyUi();
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow(0);
		JourneyUi.find(ui.app.getWindow().getDecorView(), EditText.class).setText("markt");
		for (int i = 0; i < 250 && !rows(ui).contains("Café am Markt"); i++) {
			JourneyUi.run(20);
		}
		assertEquals(Set.of("Marktstraße 7", "Café am Markt"), new HashSet<String>(rows(ui)));
		ui.pickLocation("markt", "Café am Markt");

		ui.waitFor(ConnectionRequestScreen.class);
		assertEquals("Café am Markt", ui.screenTexts().get(0));
	}

	/** With the server down, typing in the finder tells the user that the request cannot be sent. */
	@Test
	public void finderTellsWhenTheServerCannotBeReached() {
		JourneyUi ui = new JourneyUi();
		// Stopped after the JourneyUi is built, so only the requests made from here on fail.
		server.stop();
		ui.app.openStackLater("departure");
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow(0);
		JourneyUi.find(ui.app.getWindow().getDecorView(), EditText.class).setText("birk");
		List<String> shown = List.of();
		for (int i = 0; i < 250 && !shown.contains("The request cannot be sent."); i++) {
			JourneyUi.run(20);
			shown = JourneyUi.texts(ui.app.getWindow().getDecorView());
		}
		assertTrue(shown.toString(), shown.contains("The request cannot be sent."));
	}
}
