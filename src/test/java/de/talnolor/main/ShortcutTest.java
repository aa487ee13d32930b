package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import de.talnolor.stubserver.JourneyPlannerServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J18: the launcher asks the app for a shortcut, the user picks a favourite connection, and the shortcut runs its search; a widget set up without offline data is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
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

	/** Starts the app with the intent and answers its start note (not a dialog left by an earlier app) until its first screen shows. */
	static TalnolorApp start(Intent intent) {
		AlertDialog left = JourneyUi.dialog();
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class, intent).setup().get();
		for (int i = 0; i < 500 && app.getTopFragment(true) == null; i++) {
			AlertDialog note = JourneyUi.dialog();
			if (note != null && note != left) {
				JourneyUi.tapDialogButton();
			}
			JourneyUi.run(20);
		}
		JourneyUi.run(500);
		return app;
	}

	@Test
	public void shortcutPickedFromTheStoredConnectionsRunsItsSearch() {
		// a search, marked as favourite with the star beside its stations
		JourneyUi ui = new JourneyUi();
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		ui.waitForText("Later");
		ui.tapRow(0);

		// the launcher's request: the picker lists the stored connections
		TalnolorApp picker = start(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(), TalnolorApp.class));
		FavoritesScreen list = (FavoritesScreen) picker.getTopFragment(true);
		List<String> rows = JourneyUi.texts(list.getContentView());
		assertTrue(rows.toString(), rows.contains("Erlenbrück\nIlmensee"));
		FavoritesTest.row(list.getContentView(), "Erlenbrück\nIlmensee").performClick();
		JourneyUi.run(500);

		// the shortcut form: name, keep time, search at once; confirm
		de.talnolor.framework.TabbedScreen form = (de.talnolor.framework.TabbedScreen) picker.getTopFragment(true);
		FavoritesTest.row(form.getContentView(), "Check").performClick();
		JourneyUi.run(300);
		ShadowActivity shadow = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		assertEquals("Erlenbrück -> Ilmensee", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// the home screen starts the shortcut: the app searches the connection
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		TalnolorApp app = start(shortcut);
		for (int i = 0; i < 500 && !(app.getTopFragment(true) instanceof ConnectionOverview && JourneyUi.texts(((ConnectionOverview) app.getTopFragment(true)).getContentView()).contains("Later")); i++) {
			JourneyUi.run(20);
		}
		List<String> shown = JourneyUi.texts(((ConnectionOverview) app.getTopFragment(true)).getContentView());
		assertEquals("Erlenbrück", shown.get(0));
		assertEquals("Ilmensee", shown.get(1));
		assertTrue(shown.toString(), shown.contains("1x"));
	}

	/** A widget shows only connections stored for offline use: without one, the picker says so, and Back cancels the widget. */
	@Test
	public void widgetSetupWithoutStoredConnectionIsCancelled() {
		TalnolorApp picker = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(RuntimeEnvironment.getApplication(), TalnolorApp.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		FavoritesScreen list = (FavoritesScreen) picker.getTopFragment(true);
		assertEquals(List.of("Show on a widget", "Add a widget"), JourneyUi.texts(list.getContentView()).subList(0, 2));

		list.dispatchPendingItem();
		JourneyUi.run(300);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertEquals(7, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
