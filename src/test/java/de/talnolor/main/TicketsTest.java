package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.talnolor.StartApp;
import de.talnolor.android.ProfileEditor;
import de.talnolor.framework.TicketsMenu;
import de.talnolor.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * J21: a child with discount card 50 added to the ticket profile in the settings; the ticket command of a connection
	 * opens the ticket shop in the browser with the connection and the profile.
	 */
	@Test
	public void ticketCommandOpensTheShopWithTheConnectionAndTheProfile() {
		JourneyUi ui = SettingsTest.openSettings(new JourneyUi());
		ui.tapRow("Traveller profile");
		JourneyUi.waitUntil("the profile", () -> ui.app.getTopFragment(true) instanceof TicketProfileScreen && JourneyUi.rows(ui.app).size() > 2);
		// Row 3 is the second traveller slot (Profile, Class, 1., 2.).
		JourneyUi.tap(ui.app, 3);
		JourneyUi.waitUntil("the traveller page", () -> JourneyUi.rows(ui.app).get(0).startsWith("None"));
		// Traveller page rows: 2 is Child, 7 the third discount (Discount card 50), 10 Accept.
		JourneyUi.tap(ui.app, 2);
		JourneyUi.tap(ui.app, 7);
		JourneyUi.tap(ui.app, 10);
		JourneyUi.waitUntil("the profile", () -> JourneyUi.rows(ui.app).get(0).equals("Profile"));
		assertEquals("2. Travellers < 1 Child, Discount card 50 >", JourneyUi.rows(ui.app).get(3));
		// Row 7 of the profile accepts it and leads back to the settings.
		JourneyUi.tap(ui.app, 7);
		ui.waitFor(SettingsScreen.class);

		ui.app.openStackLater("connection");
		FavoritesTest.searchErlenbrueckIlmensee(ui);
		ui.waitForText("Later");
		ui.longPressRow(6, "Open in browser");

		Intent shop = ui.waitForStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		String url = shop.getDataString();
		assertTrue(url, url.startsWith("http://localhost:8089/ticketshop?androidversion="));
		// 8000005 and 8000009 are the numbers of Erlenbrück and Ilmensee; %24 is a URL-encoded
		// "$".
		assertTrue(url, url.contains("&start=8000005&dest=8000009&time=") && url.contains("&journey=T%248000005%24"));
		// One card and traveller pair per filled slot, in slot order: slot 1 is the adult without
		// discount, slot 2 the child added above; the URL ends with "&".
		assertTrue(url, url.endsWith("&class=2&entry=overview&card.1=0&traveller.1=E&card.2=2&traveller.2=K&"));
	}

	/** The edit-profile intent opens the ticket profile; the class chosen there is stored when the user accepts, and the editor closes. */
	@Test
	public void editProfileStoresTheChosenClass() throws Exception {
		ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, new Intent("de.talnolor.android.ACTION_EDIT_PROFILE")).setup().get();
		// The startup message must be dismissed before the profile can load.
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.idleUntil("the profile", () -> editor.getCurrentFragment() instanceof TicketProfileScreen && JourneyUi.rows(editor).size() > 2);

		List<String> rows = JourneyUi.rows(editor);
		assertEquals("Class < 2nd class >", rows.get(1));
		assertEquals("1. Travellers < 1 Adult, No discount >", rows.get(2));
		// Row 1 is the class row; the class page then lists "1st class" first.
		JourneyUi.tap(editor, 1);
		StartApp.idleUntil("the classes", () -> JourneyUi.rows(editor).get(0).equals("1st class"));
		JourneyUi.tap(editor, 0);
		StartApp.idleUntil("the profile", () -> JourneyUi.rows(editor).get(1).equals("Class < 1st class >"));
		JourneyUi.tap(editor, 7);

		assertTrue(editor.isFinishing());
		// A new store read from storage, not from the screen, proves the choice was saved when the
		// editor was accepted.
		TariffProfileStore store = new TariffProfileStore(editor);
		store.load(false);
		assertEquals("1", store.getVersion());
	}

	/** Tickets from the drawer: without the ticket app the menu offers to get it; with no app store on the device the user is told so. */
	@Test
	public void ticketsWithoutStoreTellTheUser() throws Exception {
		TalnolorApp app = StartApp.launch().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);

		JourneyUi.openFromDrawer(app, "tickets");
		StartApp.idleUntil("the tickets", () -> app.getCurrentFragment() instanceof TicketsMenu && JourneyUi.rows(app).size() == 2);
		assertEquals(Arrays.asList("Tickets", "Get the ticket app"), JourneyUi.rows(app));
		// Robolectric has no app store installed, so "Get the ticket app" ends in the note.
		JourneyUi.tap(app, 1);
		assertEquals(Arrays.asList("Note", "No app store is installed.", "Back"), StartApp.texts(JourneyUi.waitForDialog().getWindow().getDecorView()));
	}

	/** A traveller entered in the third slot while the second is empty moves up to the second, with the type and discount picked. */
	@Test
	public void travellerFillsTheFirstEmptySlot() throws Exception {
		ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, new Intent("de.talnolor.android.ACTION_EDIT_PROFILE")).setup().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.idleUntil("the profile", () -> editor.getCurrentFragment() instanceof TicketProfileScreen && JourneyUi.rows(editor).size() > 2);

		// Row 4 is the third slot; the second is still empty, so the traveller must land in slot 2
		// and leave slot 3 blank.
		JourneyUi.tap(editor, 4);
		StartApp.idleUntil("the traveller page", () -> JourneyUi.rows(editor).get(0).startsWith("None"));
		// rows: None, Adult, Child, Infant, a separator, five discounts, Accept
		JourneyUi.tap(editor, 2);
		JourneyUi.tap(editor, 7);
		JourneyUi.tap(editor, 10);
		StartApp.idleUntil("the profile", () -> JourneyUi.rows(editor).get(0).equals("Profile"));

		List<String> rows = JourneyUi.rows(editor);
		assertEquals("2. Travellers < 1 Child, Discount card 50 >", rows.get(3));
		assertEquals("3. Travellers < >", rows.get(4));
	}
}
