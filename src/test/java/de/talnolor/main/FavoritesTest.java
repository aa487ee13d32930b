package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;

import de.talnolor.android.dbzugradarpv.R;

import de.talnolor.StandInServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: a search lands in the history, is marked there as favourite, and the favourite runs it again. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** Opens the favourites from the navigation and there the tab of connections, and waits for it to show the text. */
	static void openFavouriteConnections(JourneyUi ui, String shown) {
		ui.app.openStackLater("favorites");
		JourneyUi.waitUntil("the tabs of the favourites", () -> ui.app.findViewById(android.R.id.tabs) != null);
		((TabWidget) ui.app.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		// Waits for both texts, since the tab's page is rebuilt after the switch and may show
		// neither for a moment.
		JourneyUi.waitUntil("\"" + shown + "\" in the tab of connections (with its row History)",
				() -> tabTexts(ui).contains("History") && tabTexts(ui).contains(shown));
	}

	/** The texts of the page in the selected tab. */
	static List<String> tabTexts(JourneyUi ui) {
		return JourneyUi.texts(ui.app.findViewById(R.id.content_field_view2));
	}

	/**
	 * Taps the row of the page in the selected tab that shows the text, until the page it opens is on top (a tap while
	 * the app still switches to the favourites, or rebuilds the tab, reaches no shown row: the user taps again).
	 */
	static void tapTabRow(JourneyUi ui, String text) {
		// Taken before any tap; if the top already changed before this call, the loop ends without
		// tapping.
		Object favourites = ui.app.getTopFragment(true);
		long[] tapped = {0};
		JourneyUi.waitUntil("the page that the row \"" + text + "\" opens", () -> {
			// Compares by identity with the favourites screen seen before tapping. Any other
			// screen on top counts as the row's page.
			if (ui.app.getTopFragment(true) != favourites) {
				return true;
			}
			// Taps again only after 2 seconds, so a tap that did open the page has time to replace
			// the top before another lands. The value 0 makes the first check tap at once.
			if (System.currentTimeMillis() - tapped[0] > 2000) {
				JourneyUi.row(ui.app.findViewById(R.id.content_field_view2), text).performClick();
				tapped[0] = System.currentTimeMillis();
			}
			return false;
		});
	}

	/**
	 * Long-presses the row of the screen on top that shows the text and picks the menu's item (checking its label), again
	 * until the app has taken it (the history ignores its rows' commands while its list still loads: the user tries again).
	 */
	static void pickFromRowMenu(JourneyUi ui, String text, int item, String label, BooleanSupplier taken) {
		long[] picked = {0};
		JourneyUi.waitUntil("the app to take \"" + label + "\" from the menu of the row \"" + text + "\"", () -> {
			// picked[0] > 0 requires at least one pick first, so a condition that already held
			// before (a dialog still showing) cannot end the wait unpicked.
			if (picked[0] > 0 && taken.getAsBoolean()) {
				return true;
			}
			// Each retry long-presses the row again, because a menu picked while the history loads
			// is lost.
			if (System.currentTimeMillis() - picked[0] > 2000) {
				JourneyUi.row(ui.content(), text).performLongClick();
				ShadowAlertDialog menu = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				// Checks the label at the index first, so a reordered menu fails here instead of
				// running another command.
				assertEquals(label, menu.getItems()[item].toString());
				menu.clickOnItem(item);
				picked[0] = System.currentTimeMillis();
			}
			return false;
		});
	}

	/** Searches Erlenbrück to Ilmensee from the connection form. */
	static void searchErlenbrueckIlmensee(JourneyUi ui) {
		ui.searchConnections("Erlen", "Erlenbrück", "Ilmen", "Ilmensee");
	}

	@Test
	public void searchLandsInHistoryAndItsFavouriteRunsItAgain() {
		JourneyUi ui = new JourneyUi();
		searchErlenbrueckIlmensee(ui);

		// favourites: nothing marked yet; the history has the search
		openFavouriteConnections(ui, "Save as favourite");
		// With nothing marked, the hint "Save as favourite" is the first text of the tab.
		assertEquals("Save as favourite", tabTexts(ui).get(0));
		tapTabRow(ui, "History");
		ui.waitForText("Erlenbrück\nIlmensee");
		List<String> history = ui.screenTexts();
		assertEquals("Erlenbrück\nIlmensee", history.get(0));
		// The entry's second text holds its departure, and only its prefix is fixed.
		assertTrue(history.get(1), history.get(1).startsWith("Departure "));

		// mark it as favourite from the row's menu (long press)
		pickFromRowMenu(ui, "Erlenbrück\nIlmensee", 1, "Mark as favourite", () -> FavoritesScreen.countFavorites(ui.app) == 1);

		// the favourites list shows it, and tapping it searches again
		openFavouriteConnections(ui, "Erlenbrück\nIlmensee");
		assertEquals("Erlenbrück\nIlmensee", tabTexts(ui).get(0));
		tapTabRow(ui, "Erlenbrück\nIlmensee");
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("Later");
		List<String> shown = ui.screenTexts();
		assertEquals("Erlenbrück", shown.get(0));
		assertEquals("Ilmensee", shown.get(1));
		// "1x" is the number of changes, the same connection as in the export test.
		assertTrue(shown.toString(), shown.contains("1x"));
	}

	/** Delete from the row's menu asks first; confirmed, the entry leaves the history. */
	@Test
	public void confirmedDeleteRemovesTheHistoryEntry() {
		JourneyUi ui = new JourneyUi();
		searchErlenbrueckIlmensee(ui);
		openFavouriteConnections(ui, "Save as favourite");
		tapTabRow(ui, "History");
		ui.waitForText("Erlenbrück\nIlmensee");

		// Item 0 is Delete. It is taken once the confirmation dialog shows, which is then answered
		// with its positive button.
		pickFromRowMenu(ui, "Erlenbrück\nIlmensee", 0, "Delete", () -> JourneyUi.dialog() != null);
		JourneyUi.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// With the only entry gone, the history's first text is "Saved in history".
		ui.waitForText("Saved in history");
		assertEquals("Saved in history", ui.screenTexts().get(0));
	}
}
