package de.talnolor.main;

import static org.junit.Assert.assertEquals;

import de.talnolor.StartApp;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.stubserver.JourneyPlannerServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketPriceTest {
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

	/**
	 * The prices of a connection found by a trip search: the journey planner's tariff, one row per fare. No screen of the
	 * app opens the price screen (its caller is not in the sources), so the test shows it with the app's navigation.
	 */
	@Test
	public void pricesShowTheFaresOfTheConnection() throws Exception {
		TalnolorApp app = StartApp.launch().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);
		TalnolorDateTime time = TalnolorDateTime.fromDateAndHhmm(new TalnolorDateTime().getDaysSince1980(), 1405);
		ConnectionRequest request = new ConnectionRequest(new Location2("Erlenbrück", 8000005, 13345600, 52455800),
				new Location2("Ilmensee", 8000009, 13560200, 52601000), time);
		DirectRequestData data = ConnectionRequestTask.requestDirect(app, new HttpRequestTask(app), request, null, null, time);
		JourneySections connection = new TripSearchResult(request, data, time).getElementAt(0);

		app.navigateTo(new TicketPriceScreen(app, connection, app.getCurrentFragment()), null, "connection", 7);
		StartApp.idleUntil("the prices", () -> app.getCurrentFragment() instanceof TicketPriceScreen);
		// riding 59 minutes (RE 1 44, bus 15; the walk is free)
		assertEquals(Arrays.asList("Single ticket", "Price level Price", "2nd class 7,40 EUR", "1st class 11,84 EUR"), JourneyUi.rows(app));
	}
}
