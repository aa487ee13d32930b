package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.talnolor.StandInServer;
import de.talnolor.StartApp;
import de.talnolor.android.TalnolorStarter;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;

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
	 * connection request form (from and to fields, date and time with "now", options, search) with the
	 * navigation drawer listing every stack.
	 */
	@Test
	public void appStartsOnTheConnectionRequestForm() throws Exception {
		TalnolorStarter starter = Robolectric.buildActivity(TalnolorStarter.class, new Intent()).setup().get();
		Intent forwarded = shadowOf(starter).getNextStartedActivity();
		assertEquals(TalnolorApp.class.getName(), forwarded.getComponent().getClassName());

		ActivityController<TalnolorApp> controller = Robolectric.buildActivity(TalnolorApp.class, forwarded).setup();
		TalnolorApp app = controller.get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);

		assertEquals("connection", app.getCurrentStackName());
		assertTrue(app.getCurrentFragment() instanceof ConnectionRequestScreen);
		assertEquals(Texts.getText("CR_TITEL"), app.getActionBar().getTitle().toString());
		List<String> rows = StartApp.rows(app.findViewById(R.id.content_frame));
		assertEquals(rows.toString(), 5, rows.size());
		assertEquals("[        ]", rows.get(0));
		assertEquals("[        ]", rows.get(1));
		assertTrue(rows.get(2), rows.get(2).endsWith(Texts.getText("TIM_NOW")));
		assertEquals(Texts.getText("CR_SEARCH"), rows.get(4));
		assertEquals(app.getResources().getStringArray(R.array.haf_nav_stacknames).length,
				StartApp.drawerEntries(app).size());
		controller.pause().stop().destroy();
	}

	/** Each start asks the online configuration server (BASE_CONFIG_URL); the app keeps its values and fills its URL templates with them. */
	@Test
	public void startLoadsTheOnlineConfiguration() throws Exception {
		TalnolorApp app = StartApp.launch().get();
		RecordStoreCache stored = RecordStoreCache.getInstance(app, "ONLINECONFIG");
		StartApp.idleUntil("the online configuration", () -> stored.contains("baseurl"));
		assertEquals("http://localhost:8089/config", OnlineConfig.getInstance(app).getBaseUrl());
		assertEquals("http://localhost:8089/hci", ConfigResolver.applyLanguage(app, "http://<QUERY-HOST>/<QUERY-PATH>"));
	}
}
