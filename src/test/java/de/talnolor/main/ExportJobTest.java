package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;

import de.talnolor.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: a connection of the overview exported to the calendar. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** Share → save to calendar on the 14:10 connection: the calendar gets an event from 14:10 to 15:36 with its title and stops. */
	@Test
	public void connectionSavedToCalendarAsEvent() {
		JourneyUi ui = ConnectionSearchJobTest.search("Erlen", "Erlenbrück", "Ilmen", "Ilmensee", 14, 5);
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");

		// row 6: the first connection (14:10)
		ui.longPressRow(6, "Share");
		JourneyUi.tapDialogItem("Save to calendar");

		Intent event = ui.waitForStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		// The event's location is the start station, not the destination.
		assertEquals("Erlenbrück", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// The duration 01:26 is the same 86 minutes that the event's begin and end must span
		// below.
		assertEquals("Journey From Erlenbrück To Ilmensee; Changes: 1x; Duration: 01:26", event.getStringExtra(CalendarContract.Events.TITLE));
		String stops = event.getStringExtra(CalendarContract.Events.DESCRIPTION);
		assertTrue(stops, stops.contains("dep 14:10 Erlenbrück, Platform 1") && stops.contains("Walk 5 minutes") && stops.contains("arr 15:36 Ilmensee"));
		// 14:10 to 15:36 is 86 minutes, so 86 × 60000 = 5,160,000 ms. Only the difference is
		// checked, so the test holds on any day. A missing extra reads as 0 and breaks the
		// difference.
		assertEquals(86 * 60000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
				- event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
	}
}
