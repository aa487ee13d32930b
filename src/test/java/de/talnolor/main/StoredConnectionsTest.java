package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: connections found online are stored for use offline, the sync fetches them, and the offline search answers from them. */
@RunWith(RobolectricTestRunner.class)
public class StoredConnectionsTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** The texts of the first connection of an overview: departure, arrival, changes, duration. */
	private static List<String> firstConnection(List<String> shown) {
		// indexOf gives -1 when "Duration" is missing, so at is 0 and the first four texts are
		// compared: a missing header fails the assertion instead of throwing.
		int at = shown.indexOf("Duration") + 1;
		return shown.subList(at, at + 4);
	}

	/** Back from the overview to the form, whose card beside "Search" searches offline: the stored connections answer as online. */
	private static void searchOffline(JourneyUi ui, List<String> online) {
		ui.back();
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapBeside("Search");
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		List<String> stored = ui.screenTexts();
		// The stored connections must give the same first connection as the online search taken
		// before storing.
		assertEquals(stored.toString(), online, firstConnection(stored));
		// The first connection alone can't tell offline from online; only the "Stored on " line
		// shows the answer came from the stored data.
		assertTrue(stored.toString(), stored.stream().anyMatch(s -> s.startsWith("Stored on ")));
	}

	/**
	 * "Load connections" has the server prepare the relation (seven days, one second each); a sync before it is
	 * ready says so and keeps it, the sync from the settings stores it, and the offline search shows its connections.
	 */
	@Test
	public void loadedConnectionsAreSyncedAndAnswerTheOfflineSearch() {
		JourneyUi ui = new JourneyUi();
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		ui.waitForText("Later");
		// Taken online, before "Load connections", so that searchOffline has something to compare
		// against.
		List<String> online = firstConnection(ui.screenTexts());

		ui.tapRow("Load connections");
		String message = JourneyUi.waitForMessage();
		// valid until the end of the seventh day asked, today the first
		String until = LocalDate.now().plusDays(6).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " 23:59";
		assertTrue(message, message.contains("This connection is valid until") && message.contains(until));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionSync.class);
		ui.tapRow("Erlenbrück->Ilmensee");
		message = JourneyUi.waitForMessage();
		// The sync follows the load at once, well before the seven seconds the server takes, so
		// the relation is not ready yet and must be kept.
		assertTrue(message, message.contains("Not ready yet"));
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionSync.class);
		JourneyUi.run(500);

		// the favourites offer the sync of the stored connection, and so do the settings
		FavoritesTest.openFavouriteConnections(ui, "Update all");
		assertEquals("Update all", FavoritesTest.tabTexts(ui).get(0));
		SettingsTest.openSettings(ui);
		// Seven days at one second each: after this the server has the relation ready.
		JourneyUi.run(7000);
		ui.tapRow("Stored connections");
		ui.waitFor(ConnectionSync.class);
		ui.tapRow("Erlenbrück->Ilmensee");
		message = JourneyUi.waitForMessage();
		assertTrue(message, message.contains("Done"));
		JourneyUi.tapDialogButton();

		// back on the form, the card beside "Search" searches offline: the stored connections answer
		ui.waitFor(SettingsScreen.class);
		ui.app.openStackLater("connection");
		ui.waitFor(ConnectionSync.class);
		JourneyUi.run(1000);
		ui.back();
		ui.waitFor(ConnectionOverview.class);
		searchOffline(ui, online);
	}

	/**
	 * An address stands for the station its lid names (Lindenallee 12: Alpha Hauptbahnhof): its connections are loaded
	 * and synced beside a stored relation to the same destination, which stays, and the offline search answers from them.
	 */
	@Test
	public void anAddressIsStoredAndTheOtherRelationsStay() {
		JourneyUi ui = new JourneyUi();
		ui.searchConnections("Alpha N", "Alpha Nord", "Ginster", "Ginsterhöhe");
		WidgetTest.storeForOffline(ui, "Alpha Nord->Ginsterhöhe");
		ui.waitFor(ConnectionOverview.class);

		ui.back();
		ui.waitFor(ConnectionRequestScreen.class);
		// Row 0 is replaced by the address and Ginsterhöhe stays, so both stored relations end at
		// the same destination.
		ui.tapRow(0);
		ui.pickLocation("Linden", "Lindenallee 12");
		ui.waitFor(ConnectionRequestScreen.class);
		ui.tapRow("Search");
		ui.waitForText("Later");
		List<String> online = firstConnection(ui.screenTexts());
		WidgetTest.storeForOffline(ui, "Lindenallee 12->Ginsterhöhe");
		ui.waitFor(ConnectionOverview.class);

		searchOffline(ui, online);
		// Storing the address relation must not drop the Alpha Nord relation stored before it.
		assertTrue(RelationList.hasRelationWith(ui.app, new Location2("Alpha Nord")));
	}

	/** The timetable changed after the relation was asked for (Ilmensee is gone): the sync shows the server's error and drops the entry. */
	@Test
	public void syncOfAStationNoLongerKnownShowsTheServerError() throws Exception {
		JourneyUi ui = new JourneyUi();
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		ui.waitForText("Later");
		ui.tapRow("Load connections");
		JourneyUi.waitForMessage();
		JourneyUi.tapDialogButton();
		ui.waitFor(ConnectionSync.class);

		// Drops every timetable row naming 8000009, Ilmensee's number (as in TripSearchTest), and
		// restarts the server with the rest, so the sync asks for a station the server no longer
		// knows.
		String timetable = Files.readAllLines(Paths.get("stubs/de/talnolor/stubserver/timetable.txt"), StandardCharsets.UTF_8).stream()
				.filter(row -> !row.contains("8000009")).collect(Collectors.joining("\n"));
		server.start(timetable);
		ui.tapRow("Erlenbrück->Ilmensee");
		String message = JourneyUi.waitForMessage();
		assertTrue(message, message.contains("Server error A station is not known."));
		JourneyUi.tapDialogButton();
		// The failed entry is dropped, so the dialog leads back to the overview and not to the
		// sync list.
		ui.waitFor(ConnectionOverview.class);
	}
}
