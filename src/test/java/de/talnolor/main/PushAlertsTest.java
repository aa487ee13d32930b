package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import de.talnolor.StandInServer;
import de.talnolor.StartApp;
import de.talnolor.android.TalnolorStarter;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {
	@Rule
	public StandInServer server = new StandInServer();

	/** From the app's start: a connection's detail offers the alert; its form subscribes once the push service has registered the device. */
	private JourneyUi subscribe() throws Exception {
		JourneyUi ui = ConnectionSearchJobTest.search("Erlen", "Erlenbrück", "Ilmen", "Ilmensee", 14, 5);
		ui.waitFor(ConnectionOverview.class);
		ui.waitForText("14:10");
		ui.tapRow("14:10");
		ui.waitFor(ConnectionDetailPage.class);
		ui.tapMenu("Push alerts");
		ui.waitFor(PushSubscriptionScreen2.class);
		// The defaults of a new subscription.
		assertTrue(ui.screenTexts().toString(), ui.screenTexts().containsAll(Arrays.asList("Lead time", "15 minutes", "Minimum delay", "5 minutes", "Repeat", "Never")));
		// the form asked the push service to register; it answers with a broadcast, which the C2DM receiver hands to the push receiver
		JourneyUi.waitUntil("the registration", () -> registration(ui) != null);
		JourneyUi.broadcast(registration(ui));
		// The receivers hand their work to services, which run only when started here.
		JourneyUi.runStartedServices();
		ui.tapRow("Subscribe");
		ui.waitFor(PushSubscriptionScreen.class);
		ui.waitForText("Erlenbrück\nIlmensee");
		return ui;
	}

	/** The REGISTRATION broadcast the push service sent to the app, null before it answered. */
	private static Intent registration(JourneyUi ui) {
		return shadowOf(ui.app.getApplication()).getBroadcastIntents().stream()
				.filter(broadcast -> "com.google.android.c2dm.intent.REGISTRATION".equals(broadcast.getAction())).findFirst().orElse(null);
	}

	/** The alert subscribed from a connection is listed with its details; it is edited under the same id, its form is left with Back, and it is deleted on the push server. */
	@Test
	public void subscribeFromAConnectionThenListEditAndDelete() throws Exception {
		JourneyUi ui = subscribe();
		List<String> list = ui.screenTexts();
		// Texts 1 to 4 are the single subscription's row; text 0 comes before it.
		List<String> row = list.subList(1, 5);
		assertEquals(Arrays.asList("From\nTo", "Erlenbrück\nIlmensee", "0"), row.subList(0, 3));
		// Ends with the time of the connection it was subscribed from.
		assertTrue(row.toString(), row.get(3).endsWith(", 14:10"));

		openSubscription(ui);
		assertEquals(Arrays.asList("From", "Erlenbrück", "To", "Ilmensee", row.get(3), "No messages.", "Timetable", "Edit"), ui.screenTexts());

		// edited: another lead time, saved under the same id; the form opened again shows it
		assertTrue(editAndSubscribe(ui, "30 minutes").contains("15 minutes"));
		assertEquals(list, ui.screenTexts());
		openSubscription(ui);
		assertTrue(editAndSubscribe(ui, "1 hour").contains("30 minutes"));
		assertEquals(list, ui.screenTexts());

		// Back from the form: the details show again, with their own menu
		openSubscription(ui);
		ui.tapRow("Edit");
		ui.waitFor(PushSubscriptionScreen2.class);
		// Back from the form returns to the details and not to the list, so Delete is taken from
		// the details' menu.
		ui.app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ui.waitFor(PushHistoryScreen.class);
		ui.tapMenu("Delete");
		ui.waitForText("No subscriptions.");
		assertEquals(Arrays.asList("No subscriptions."), ui.screenTexts());
	}

	private static void openSubscription(JourneyUi ui) {
		ui.tapRow("Erlenbrück\nIlmensee");
		ui.waitFor(PushHistoryScreen.class);
	}

	/** From the subscription's details: opens its form, picks the given lead time and subscribes; returns what the form showed first. */
	private static List<String> editAndSubscribe(JourneyUi ui, String leadTime) throws Exception {
		ui.tapRow("Edit");
		ui.waitFor(PushSubscriptionScreen2.class);
		List<String> form = ui.screenTexts();
		ui.tapRow("Lead time");
		JourneyUi.tapDialogItem(leadTime);
		ui.tapRow("Subscribe");
		ui.waitFor(PushSubscriptionScreen.class);
		ui.waitForText("Erlenbrück\nIlmensee");
		return form;
	}

	/** A message the push service broadcasts for the subscription posts a notification, one for an unknown id none; tapping it opens the subscription. */
	@Test
	public void deliveredMessageNotifiesAndOpensTheSubscription() throws Exception {
		JourneyUi ui = subscribe();
		// With one subscription, IDLIST holds just its id, so it parses as a number.
		String id = RecordStoreCache.getInstance(ui.app, "push").getString("IDLIST");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) ui.app.getSystemService(Context.NOTIFICATION_SERVICE));
		// id + 1 is not subscribed, so no notification may follow. This is checked before the real
		// message so that the count is 0.
		receive(ui, String.valueOf(Integer.parseInt(id) + 1));
		assertEquals(0, notifications.size());
		receive(ui, id);
		// The notification's id is the subscription id.
		StartApp.idleUntil("the notification", () -> notifications.getNotification(Integer.parseInt(id)) != null);
		Notification notification = notifications.getNotification(Integer.parseInt(id));
		assertEquals("Journey alert", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("There is news about your journey.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the tap starts TalnolorStarter, which hands the message on to the app
		notification.contentIntent.send();
		Intent starter = shadowOf(ui.app).getNextStartedActivity();
		Robolectric.buildActivity(TalnolorStarter.class, starter).setup();
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class, shadowOf(ui.app).getNextStartedActivity()).setup().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.idleUntil("the subscription", () -> app.getTopFragment(true) instanceof PushHistoryScreen);
		List<String> shown = JourneyUi.texts(((PushHistoryScreen) app.getTopFragment(true)).getContentView());
		assertEquals(Arrays.asList("From", "Erlenbrück", "To", "Ilmensee"), shown.subList(0, 4));
	}

	/** As the push service delivers a message for the subscription id: a RECEIVE broadcast to the app; waits until the push receiver has done its work. */
	private static void receive(JourneyUi ui, String id) throws Exception {
		// C2DM messages carry the app's package as a category, which the receiver's filter
		// matches.
		JourneyUi.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(ui.app.getPackageName())
				.putExtra("sid", id).putExtra("origin", "Erlenbrück").putExtra("destination", "Ilmensee"));
		JourneyUi.runStartedServices();
	}

	/** Push alerts from the drawer: without any subscription the list says so. */
	@Test
	public void pushAlertsListTheSubscriptions() throws Exception {
		TalnolorApp app = StartApp.launch().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);

		JourneyUi.openFromDrawer(app, "push");
		StartApp.idleUntil("the alerts", () -> app.getCurrentFragment() instanceof PushSubscriptionScreen);
		assertEquals(Arrays.asList("No subscriptions."), JourneyUi.rows(app));
	}

	/** An alert notification opens the alerts and asks the push server for news; this device has no push registration, so the user is told so. */
	@Test
	public void alertNotificationWithoutRegistrationShowsTheRegistrationError() throws Exception {
		// sid 17 stands for a subscription this device never registered.
		Intent notification = new Intent("de.talnolor.android.PUSH_NOTIFICATION").putExtra("sid", "17");
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class, notification).setup().get();
		AlertDialog startMessage = StartApp.waitForStartupMessage();
		StartApp.tapButton(startMessage);
		// Waits for a dialog other than the startup message.
		StartApp.idleUntil("the error", () -> ShadowDialog.getLatestDialog() != startMessage && ShadowDialog.getLatestDialog().isShowing());

		assertTrue(app.getTopFragment(true) instanceof PushSubscriptionScreen);
		assertEquals(Arrays.asList(Texts.getText("CAP_ERROR"), "This device cannot be registered for push messages.", Texts.getText("CMD_BACK")),
				StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}
}
