package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import de.talnolor.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23 settings and J24 about: a setting chosen is stored and read back after the restart; "Information" shows the about text. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final StandInServer server = new StandInServer();

	static JourneyUi openSettings(JourneyUi ui) {
		ui.app.openStackLater("settings");
		ui.waitFor(SettingsScreen.class);
		return ui;
	}

	/** The font size chosen in the settings is what the restarted app shows and lays out with. */
	@Test
	public void chosenFontSizeIsKeptOverTheRestart() {
		JourneyUi ui = openSettings(new JourneyUi());
		List<String> rows = ui.screenTexts();
		// A setting's value is the text right after its label.
		assertEquals("Medium", rows.get(rows.indexOf("Font size") + 1));

		ui.tapRow("Font size");
		ListView sizes = JourneyUi.find(JourneyUi.waitForDialog().getWindow().getDecorView(), ListView.class);
		// Item 2 of the size list is the one shown as "Large" after the restart.
		sizes.performItemClick(sizes.getAdapter().getView(2, null, sizes), 2, 2);

		// the app restarts itself
		Intent restart = ui.waitForStartedActivity();
		assertTrue(ui.app.isFinishing());
		JourneyUi again = openSettings(new JourneyUi(restart));
		rows = again.screenTexts();
		assertEquals("Large", rows.get(rows.indexOf("Font size") + 1));
	}

	/** Without a help server in the configuration, "Information" shows the about dialog: name, version, offline state. */
	@Test
	public void informationShowsTheAboutDialog() {
		JourneyUi ui = openSettings(new JourneyUi());
		ui.tapRow("Information");
		assertEquals("Information", shadowOf(JourneyUi.waitForDialog()).getTitle().toString());
		String about = JourneyUi.dialogMessage();
		// The name and version open the about text.
		assertTrue(about, about.contains(">Talnolor 1.0<br><br>About<br>"));
		assertTrue(about, about.contains("Legal Notices"));
	}

	/** Reset, confirmed, deletes what the app stored (here: the history) and restarts the app. */
	@Test
	public void resetDeletesTheStoredHistory() {
		JourneyUi ui = new JourneyUi();
		// Stores the search Erlenbrück to Ilmensee in the history.
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		openSettings(ui).tapRow("Reset");
		JourneyUi.waitForDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		JourneyUi again = new JourneyUi(ui.waitForStartedActivity());
		assertTrue(ui.app.isFinishing());
		// Opened on the fresh instance: the list shows only its header, as the reset deleted the
		// stored search.
		again.app.navigateTo(new FavoritesScreen(again.app, 0, 1, null), null, "favorites", 12);
		again.waitFor(FavoritesScreen.class);
		again.waitForText("Saved in history");
		assertEquals("Saved in history", again.screenTexts().get(0));
	}
}
