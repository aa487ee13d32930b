package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.Texts;
import de.talnolor.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripSearchTest {
	/** On the port that the configuration's URL_HCI_SERVER names. */
	@Rule
	public final StandInServer server = new StandInServer();

	/** Erlenbrück to Ilmensee at 14:05: the app's request, sent and read by the app, gives connections after 14:05 (one change). */
	@Test
	public void tripSearchGivesConnectionsBetweenTheAskedStationsAfterTheAskedTime() {
		// the app's own activity as the context (configuration, texts, user agent), not started
		TalnolorApp context = Robolectric.buildActivity(TalnolorApp.class).get();
		Texts.loadTexts(context);
		// 1405 is hhmm, 14:05 on today's date.
		TalnolorDateTime time = TalnolorDateTime.fromDateAndHhmm(new TalnolorDateTime().getDaysSince1980(), 1405);
		ConnectionRequest request = new ConnectionRequest(new Location2("Erlenbrück", 8000005, 13345600, 52455800),
				new Location2("Ilmensee", 8000009, 13560200, 52601000), time);

		DirectRequestData data = ConnectionRequestTask.requestDirect(context, new HttpRequestTask(context), request, null, null, time);
		TripSearchResult trips = new TripSearchResult(request, data, time);

		assertEquals(3, trips.getCount());
		int previous = 0;
		for (int i = 0; i < trips.getCount(); i++) {
			JourneySections connection = trips.getElementAt(i);
			assertEquals("Erlenbrück", connection.getTimeLabel(0));
			assertEquals("Ilmensee", connection.getArrival(connection.getSize() - 1));
			// Strictly greater than the previous connection: departures must rise, so none is
			// listed twice.
			assertTrue(connection.getTimeMinutes(0) >= 1405 && connection.getTimeMinutes(0) > previous);
			// Each connection found has exactly one change.
			assertEquals(1, connection.getCountInfo());
			previous = connection.getTimeMinutes(0);
		}
	}
}
