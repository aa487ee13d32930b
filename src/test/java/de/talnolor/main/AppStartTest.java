package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.talnolor.StandInServer;
import de.talnolor.StartApp;
import de.talnolor.android.TalnolorStarter;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;
import de.talnolor.stubserver.JourneyPlannerServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * TalnolorStarter hands its intent on to TalnolorApp; after the startup message the app shows the
	 * connection request form (from and to fields, date and time with "now", options, "Stay on the train", search) with the
	 * navigation drawer listing every stack.
	 */
	@Test
	public void appStartsOnTheConnectionRequestForm() throws Exception {
		// setup() runs the starter through its lifecycle; the intent it forwards is then taken
		// from its shadow.
		TalnolorStarter starter = Robolectric.buildActivity(TalnolorStarter.class, new Intent()).setup().get();
		Intent forwarded = shadowOf(starter).getNextStartedActivity();
		assertEquals(TalnolorApp.class.getName(), forwarded.getComponent().getClassName());

		ActivityController<TalnolorApp> controller = Robolectric.buildActivity(TalnolorApp.class, forwarded).setup();
		TalnolorApp app = controller.get();
		// The startup message has to be dismissed before the first screen comes up.
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);

		assertEquals("connection", app.getCurrentStackName());
		assertTrue(app.getCurrentFragment() instanceof ConnectionRequestScreen);
		assertEquals(Texts.getText("CR_TITEL"), app.getActionBar().getTitle().toString());
		List<String> rows = StartApp.rows(app.findViewById(R.id.content_frame));
		assertEquals(rows.toString(), 6, rows.size());
		// Rows 0 and 1 are the empty from and to fields.
		assertEquals("[        ]", rows.get(0));
		assertEquals("[        ]", rows.get(1));
		assertTrue(rows.get(2), rows.get(2).endsWith(Texts.getText("TIM_NOW")));
		assertEquals(Texts.getText("SOTREQUEST"), rows.get(4));
		assertEquals(Texts.getText("CR_SEARCH"), rows.get(5));
		// One drawer entry per name in haf_nav_stacknames.
		assertEquals(app.getResources().getStringArray(R.array.haf_nav_stacknames).length,
				StartApp.drawerEntries(app).size());
		controller.pause().stop().destroy();
	}

	/**
	 * The start downloads the online configuration (BASE_CONFIG_URL), whose QUERY names the journey planner that the
	 * app asks: a configuration naming another one (with a timetable of its own) moves the app's searches there.
	 */
	@Test
	public void theDownloadedConfigurationNamesTheJourneyPlanner() throws Exception {
		JourneyPlannerServer other = new JourneyPlannerServer(new ByteArrayInputStream(
				"station 1|Ostkreuz|13.50|52.52\nstation 2|Westend|13.40|52.52\nline S 9|16|1@0 2@30|00:00-23:50/10\n".getBytes(StandardCharsets.UTF_8)));
		File config = File.createTempFile("online_config", ".txt");
		// start(0) returns the port the other server took, so QUERY points at it; the {host}
		// entries are written as they stand.
		Files.writeString(config.toPath(), "QUERY=localhost:" + other.start(0) + "/hci\nQUERYP2W={host}/p2w\nDEEPLINKMOBIL={host}/hci\nWALLET=0\n");
		// A JVM-wide property, so it is cleared in finally; it is set before server.start so that
		// start already sees the file.
		System.setProperty("stubserver.onlineconfig", config.getPath());
		try {
			server.start(null);
			JourneyUi ui = new JourneyUi();
			// The configuration comes in while the app runs; a search before "baseurl" is stored
			// would go to the built-in address.
			JourneyUi.waitUntil("the online configuration", () -> RecordStoreCache.getInstance(ui.app, "ONLINECONFIG").contains("baseurl"));
			List<String> shown = ui.searchConnections("Ost", "Ostkreuz", "West", "Westend");
			// S 9 and its 0:30 ride exist only in the other timetable (1@0 to 2@30), so they show
			// where the search went.
			assertTrue(shown.toString(), shown.containsAll(List.of("Ostkreuz", "Westend", "S 9", "0:30")));
		} finally {
			System.clearProperty("stubserver.onlineconfig");
			other.stop();
			config.delete();
		}
	}

	/** A start that finds no configuration server downloads none: the app then asks the journey planner its built-in BASE_QUERY names. */
	@Test
	public void withoutADownloadedConfigurationTheBuiltInAddressServes() throws Exception {
		// Stopped before the app starts, so its start finds no configuration server; started again
		// afterwards for the searches.
		server.stop();
		JourneyUi ui = new JourneyUi();
		server.start(null);
		List<String> shown = ui.searchConnections("Erlen", "Erlenbrück", "Ilmen", "Ilmensee");
		assertTrue(shown.toString(), shown.containsAll(List.of("Erlenbrück", "Ilmensee", "Bus 42")));
		// Nothing was stored under "baseurl", so the built-in address answered.
		assertFalse(RecordStoreCache.getInstance(ui.app, "ONLINECONFIG").contains("baseurl"));
	}
}
