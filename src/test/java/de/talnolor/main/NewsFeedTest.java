package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import de.talnolor.StartApp;
import de.talnolor.framework.MessageDialog;
import de.talnolor.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
	@Rule
	public final StandInServer server = new StandInServer();
	private TalnolorApp app;

	@Before
	public void start() throws Exception {
		app = StartApp.launch().get();
		// The startup message must be dismissed before the first screen comes up.
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);
	}

	/** News from the drawer: the channels come from the server's list, each with its count of unread items; a channel lists its items newest first. */
	@Test
	public void newsShowsTheChannelsAndTheItemsOfAChannel() throws Exception {
		JourneyUi.openFromDrawer(app, "news");
		// Three rows: the update row (row 0, see the last test) and the two channels.
		StartApp.idleUntil("the channels", () -> JourneyUi.rows(app).size() == 3);
		List<String> channels = JourneyUi.rows(app);
		// Each row reads as the title, the unread count in brackets, and then the description.
		assertEquals("Service notices (3) Works and changes on the lines", channels.get(1));
		assertEquals("Regional news (2) Subscribed., What is new in the region", channels.get(2));

		JourneyUi.tap(app, 1);
		StartApp.idleUntil("the channel", () -> app.getCurrentFragment() instanceof NewsChannelScreen);
		List<String> items = JourneyUi.rows(app);
		// One row above the three items. A leading "* " marks an item as unread.
		assertEquals(4, items.size());
		assertTrue(items.get(1), items.get(1).startsWith("* Bus 42: stop Holunderstraße moved "));
		assertTrue(items.get(2), items.get(2).startsWith("* S 3: later trains at night "));
		assertTrue(items.get(3), items.get(3).startsWith("* RE 1: works near Dünenweg "));
	}

	/** Reading an item marks it seen: back on the list the channel counts one unread item less, and the item has lost its star. */
	@Test
	public void readingAnItemMarksItSeen() throws Exception {
		JourneyUi.openFromDrawer(app, "news");
		StartApp.idleUntil("the channels", () -> JourneyUi.rows(app).size() == 3);
		JourneyUi.tap(app, 1);
		StartApp.idleUntil("the channel", () -> app.getCurrentFragment() instanceof NewsChannelScreen);

		// Row 2 is the S 3 item, the second newest.
		JourneyUi.tap(app, 2);
		Dialog item = JourneyUi.waitForDialog();
		assertEquals(Arrays.asList("Information", "S 3: later trains at night /  / On Friday and Saturday nights the S 3 runs every 20 minutes until 01:40.", "Back"),
				StartApp.texts(item.getWindow().getDecorView()));
		StartApp.tapButton((AlertDialog) item);
		StartApp.idleUntil("the channel", () -> app.getCurrentFragment() instanceof NewsChannelScreen);
		// Back leaves the channel and returns to the list of channels.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartApp.idleUntil("the channels", () -> app.getCurrentFragment() instanceof NewsFeedController);
		// The count drops from 3 to 2.
		assertTrue(JourneyUi.rows(app).get(1), JourneyUi.rows(app).get(1).startsWith("Service notices (2) "));

		JourneyUi.tap(app, 1);
		StartApp.idleUntil("the channel", () -> app.getCurrentFragment() instanceof NewsChannelScreen);
		List<String> items = JourneyUi.rows(app);
		assertTrue(items.get(1), items.get(1).startsWith("* Bus 42"));
		// The read item has lost its "* ", and the unread Bus 42 item keeps it.
		assertTrue(items.get(2), items.get(2).startsWith("S 3: later trains at night "));
	}

	/** A channel the user may unsubscribe: after unsubscribing, the list shows it unsubscribed, without its count, also after an update of the list. */
	@Test
	public void unsubscribedChannelIsShownUnsubscribed() throws Exception {
		JourneyUi.openFromDrawer(app, "news");
		StartApp.idleUntil("the channels", () -> JourneyUi.rows(app).size() == 3);
		JourneyUi.tap(app, 2);
		StartApp.idleUntil("the channel", () -> app.getCurrentFragment() instanceof NewsChannelScreen);
		// Row 3 of the regional channel offers the unsubscribing.
		assertEquals("Unsubscribe Unsubscribe from this channel", JourneyUi.rows(app).get(3));

		JourneyUi.tap(app, 3);
		Dialog question = JourneyUi.waitForDialog();
		assertEquals("Unsubscribe from this channel?", StartApp.texts(question.getWindow().getDecorView()).get(1));
		((AlertDialog) question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.idleUntil("the channels", () -> app.getCurrentFragment() instanceof NewsFeedController);
		assertEquals("Regional news Unsubscribed., What is new in the region", JourneyUi.rows(app).get(2));

		// the list updated from the server keeps the channel unsubscribed
		JourneyUi.tap(app, 0);
		// Polls until the refreshed list shows the channel still unsubscribed.
		StartApp.idleUntil("the update", () -> JourneyUi.rows(app).size() == 3 && JourneyUi.rows(app).get(2).equals("Regional news Unsubscribed."));
		assertEquals("Service notices (3) Works and changes on the lines", JourneyUi.rows(app).get(1));
	}

	/** Without a connection to the news server the user is told so, and no channel is listed. */
	@Test
	public void newsWithoutServerShowsTheNetworkError() throws Exception {
		// Stopped before the news opens, so the very first request fails.
		server.stop();
		JourneyUi.openFromDrawer(app, "news");
		StartApp.idleUntil("the network error", () -> app.getCurrentFragment() instanceof MessageDialog);
		assertEquals(Arrays.asList("Network error", "The server cannot be reached.", "Back"), StartApp.texts(JourneyUi.waitForDialog().getWindow().getDecorView()));
		// Only the update row is left.
		assertEquals(Arrays.asList("Update Update the list of channels"), JourneyUi.rows(app));
	}
}
