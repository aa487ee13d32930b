package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.StandInServer;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: the home-screen widget, bound as a launcher binds it, updated by the broadcast Android sends; a tap on its rows opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** The widget's view on the home screen once an update has ended: rows shown, the refresh button back. */
	private static View widget(int id) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// The update runs in a started service, and getViewFor gives null until the widget is
		// bound, hence the wait.
		JourneyUi.waitUntil("the widget's update", () -> updated(shadowOf(manager).getViewFor(id)));
		return shadowOf(manager).getViewFor(id);
	}

	private static boolean updated(View v) {
		// Rows filled and the refresh button visible again together mark the update as ended.
		return v != null && ((ViewGroup) v.findViewById(R.id.widget_member_layout)).getChildCount() > 0
				&& v.findViewById(R.id.widget_top_refresh).getVisibility() == View.VISIBLE;
	}

	/** "Load connections" on the result shown: the relation is stored, and synced once the server has it ready (after seven seconds). */
	static void storeForOffline(JourneyUi ui, String relation) {
		ui.tapRow("Load connections");
		String message = JourneyUi.waitForMessage();
		assertTrue(message, message.contains("valid until"));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionSync.class);
		// Seven days at one second each, until the server has the relation ready.
		JourneyUi.run(7000);
		ui.tapRow(relation);
		message = JourneyUi.waitForMessage();
		assertTrue(message, message.contains("Done"));
		JourneyUi.tapDialogButton();
	}

	/**
	 * As a launcher adds the widget: binds the id, then starts the configure activity of the widget's description, which
	 * offers the stored requests; the user picks one, the picker answers RESULT_OK for the id, and the update runs.
	 */
	private static void pickOnANewWidget(int id, List<String> offered, String picked) throws Exception {
		AppWidgetProviderInfo info = JourneyUi.bindWidget(id);
		TalnolorApp picker = new JourneyUi(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).app;
		FavoritesScreen list = (FavoritesScreen) picker.getTopFragment(true);
		List<String> shown = new ArrayList<>(List.of("Show on a widget"));
		shown.addAll(offered);
		assertEquals(shown, JourneyUi.texts(list.getContentView()));
		JourneyUi.row(list.getContentView(), picked).performClick();
		JourneyUi.run(500);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// -1 can't be a bound id, so a result without the id fails the check.
		assertEquals(id, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		JourneyUi.runStartedServices();
	}

	/** The widget's five rows of Birkenhain's departures from the minute of the time on (RE 1 at :21 and :43, 5 to 22 o'clock). */
	private static List<String> departures(LocalDateTime t) {
		List<String> rows = new ArrayList<>();
		// Seconds are dropped so a departure in the current minute counts; 15 texts are five rows
		// of three. From 14:30: 14:43, 15:21, 15:43, 16:21, 16:43. After 22:43 the minutes run
		// into the next day, to 05:21.
		for (t = t.withSecond(0).withNano(0); rows.size() < 15; t = t.plusMinutes(1)) {
			if (t.getHour() >= 5 && t.getHour() <= 22 && (t.getMinute() == 21 || t.getMinute() == 43)) {
				rows.addAll(List.of(String.format("dep %02d:%02d", t.getHour(), t.getMinute()), "RE 1", t.getMinute() == 21 ? "To Erlenbrück" : "To Cedernplatz"));
			}
		}
		return rows;
	}

	/**
	 * Departures of Birkenhain (only the RE 1 stops there: towards Erlenbrück at :21, towards Cedernplatz at :43, from
	 * 5 to 22 o'clock), stored for use offline from the board (the picker offers only stored ones): the user picks the
	 * board, the update fills the five rows with the next departures after the update time the widget shows, so does the
	 * launcher's next update from the stored board, and a tap on them opens the app on that board.
	 */
	@Test
	public void pickedStoredBoardFillsTheDeparturesAndATapOpensTheBoard() throws Exception {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("departure");
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow(0);
		ui.pickLocation("Birk", "Birkenhain");
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow("Search");
		ui.waitForText("RE 1 → Erlenbrück");
		storeForOffline(ui, "Birkenhain->Departure");
		pickOnANewWidget(4, List.of("Birkenhain", "Departure"), "Birkenhain");

		List<String> shown = JourneyUi.texts(widget(4));
		assertEquals("Birkenhain", shown.get(0));
		// The second text is the update time the widget shows; the expected rows start from that
		// minute.
		List<String> expected = departures(LocalTime.parse(shown.get(1)).atDate(java.time.LocalDate.now()));
		assertEquals(expected, shown.subList(2, shown.size()));

		// the launcher's next update asks no server (only the first update and the refresh do): the stored board fills the rows
		LocalDateTime before = LocalDateTime.now();
		JourneyUi.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {4}));
		JourneyUi.runStartedServices();
		List<String> stored = JourneyUi.texts(widget(4));
		assertEquals(List.of("Birkenhain", "Offline"), stored.subList(0, 2));
		// The minute may turn over between before and the update, so a list from either time is
		// accepted.
		assertTrue(stored.toString(), List.of(departures(before), departures(LocalDateTime.now())).contains(stored.subList(2, stored.size())));

		// the tap opens the app's board of Birkenhain, from the widget's first departure on
		widget(4).findViewById(R.id.widget_member_layout).performClick();
		JourneyUi opened = new JourneyUi(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		opened.waitFor(StationBoard.class);
		opened.waitForText("RE 1 → Erlenbrück");
		TalnolorApp app = opened.app;
		List<String> board = JourneyUi.texts(((StationBoard) app.getTopFragment(true)).getContentView());
		assertEquals("Birkenhain", board.get(0));
		// substring(4) drops "dep ", leaving hh:mm; substring(3) drops "To ", leaving the
		// destination the board shows after the arrow.
		int first = board.indexOf(expected.get(0).substring(4));
		assertEquals(board.toString(), expected.get(1) + " → " + expected.get(2).substring(3), board.get(first + 1));
	}

	/**
	 * A connection stored for use offline (the picker offers only those): the launcher binds the widget and starts its
	 * configure activity, the user picks the connection, the widget asks its connections in the binary format and shows
	 * the next three; a tap opens the app's search of that connection, which finds the same ones.
	 */
	@Test
	public void pickedStoredConnectionFillsTheRowsAndATapSearchesIt() throws Exception {
		// a search, marked as favourite and stored for use offline
		JourneyUi ui = new JourneyUi();
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		ui.waitForText("Later");
		// Row 0 marks the search as a favourite before it is stored.
		ui.tapRow(0);
		storeForOffline(ui, "Erlenbrück->Ilmensee");
		pickOnANewWidget(9, List.of("Erlenbrück\nIlmensee"), "Erlenbrück\nIlmensee");

		// header: the relation and the time of the update; rows: departure, arrival, platform, first train
		List<String> shown = JourneyUi.texts(widget(9));
		assertEquals("Erlenbrück\nIlmensee", shown.get(0));
		// Throws unless the header's second text is a time.
		LocalTime.parse(shown.get(1));
		// Two header texts, then three rows of four texts each.
		assertEquals(shown.toString(), 2 + 3 * 4, shown.size());

		widget(9).findViewById(R.id.widget_member_layout).performClick();
		JourneyUi opened = new JourneyUi(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		opened.waitFor(ConnectionOverview.class);
		opened.waitForText("Later");
		TalnolorApp app = opened.app;
		List<String> found = JourneyUi.texts(((ConnectionOverview) app.getTopFragment(true)).getContentView());
		assertEquals(List.of("Erlenbrück", "Ilmensee"), found.subList(0, 2));
		// each connection of the overview starts with departure, arrival, changes, duration and its first train
		int at = found.indexOf("Duration");
		for (int row = 0; row < 3; row++) {
			// Advances to the next pair of adjacent hh:mm texts, the departure and arrival that
			// begin a connection; at + 4 is its first train.
			do {
				at++;
			} while (!(found.get(at).matches("\\d\\d:\\d\\d") && found.get(at + 1).matches("\\d\\d:\\d\\d")));
			assertEquals(found.toString(), List.of(found.get(at), found.get(at + 1), "Platform 1", found.get(at + 4)), shown.subList(2 + 4 * row, 6 + 4 * row));
			// The do loop steps once more before testing, so the arrival just used can't be taken
			// as the next departure.
			at++;
		}
	}
}
