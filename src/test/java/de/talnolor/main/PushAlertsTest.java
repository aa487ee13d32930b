package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import de.talnolor.StartApp;
import de.talnolor.framework.Texts;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {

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
		Intent notification = new Intent("de.talnolor.android.PUSH_NOTIFICATION").putExtra("sid", "17");
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class, notification).setup().get();
		AlertDialog startMessage = StartApp.waitForStartupMessage();
		StartApp.tapButton(startMessage);
		StartApp.idleUntil("the error", () -> ShadowDialog.getLatestDialog() != startMessage && ShadowDialog.getLatestDialog().isShowing());

		assertTrue(app.getTopFragment(true) instanceof PushSubscriptionScreen);
		assertEquals(Arrays.asList(Texts.getText("CAP_ERROR"), "This device cannot be registered for push messages.", Texts.getText("CMD_BACK")),
				StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}
}
