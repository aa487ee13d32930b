package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import de.talnolor.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J18: the launcher asks the app for a shortcut, the user picks a favourite connection, and the shortcut runs its search; a widget set up without offline data is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	@Rule
	public final StandInServer server = new StandInServer();

	@Test
	public void shortcutPickedFromTheStoredConnectionsRunsItsSearch() {
		// a search, marked as favourite with the star beside its stations
		JourneyUi ui = new JourneyUi();
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		ui.waitForText("Later");
		ui.tapRow(0);

		// the launcher's request: the picker lists the stored connections
		JourneyUi picker = new JourneyUi(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(), TalnolorApp.class));
		picker.waitFor(FavoritesScreen.class);
		List<String> rows = picker.screenTexts();
		assertTrue(rows.toString(), rows.contains("Erlenbrück\nIlmensee"));
		picker.tapRow("Erlenbrück\nIlmensee");

		// the shortcut form: name, keep time, search at once; confirm
		picker.waitForText("Check");
		picker.tapRow("Check");
		// Polls until the picker has set its result for the launcher.
		JourneyUi.waitUntil("the shortcut handed to the launcher", () -> shadowOf(picker.app).getResultIntent() != null);
		ShadowActivity shadow = shadowOf(picker.app);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		// The shortcut's name joins the two stations with " -> ".
		assertEquals("Erlenbrück -> Ilmensee", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// the home screen starts the shortcut: the app searches the connection
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		JourneyUi app = new JourneyUi(shortcut);
		app.waitFor(ConnectionOverview.class);
		app.waitForText("Later");
		List<String> shown = app.screenTexts();
		assertEquals("Erlenbrück", shown.get(0));
		assertEquals("Ilmensee", shown.get(1));
		assertTrue(shown.toString(), shown.contains("1x"));
	}

	/** A widget shows only connections stored for offline use: without one, the picker says so, and Back cancels the widget. */
	@Test
	public void widgetSetupWithoutStoredConnectionIsCancelled() {
		// Widget id 7 must come back in the result, even when cancelled, so that the launcher can
		// drop the widget.
		TalnolorApp picker = new JourneyUi(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(RuntimeEnvironment.getApplication(), TalnolorApp.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).app;
		FavoritesScreen list = (FavoritesScreen) picker.getTopFragment(true);
		assertEquals(List.of("Show on a widget", "Add a widget"), JourneyUi.texts(list.getContentView()).subList(0, 2));

		list.dispatchPendingItem();
		JourneyUi.waitUntil("the widget set-up to end", picker::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		// -1 as the default makes a missing id fail the check.
		assertEquals(7, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
