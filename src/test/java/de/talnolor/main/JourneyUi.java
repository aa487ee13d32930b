package de.talnolor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b.k;

import de.talnolor.StartApp;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TalnolorBaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Drives the app as a user does in the journey tests: starts it, taps rows, types, reads the screen. */
public class JourneyUi {
	final TalnolorApp app;

	/** Starts the app, answers its start note ("this service will be turned off") with Back and waits for the first screen. */
	JourneyUi() {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		waitUntil("the start note", () -> dialog() != null);
		tapDialogButton();
		waitUntil("the first screen", () -> app.getTopFragment(true) != null);
		run(500);
	}

	/** Starts the app with the intent and answers its start note (not a dialog left by an earlier app) until its first screen shows. */
	JourneyUi(Intent intent) {
		// ShadowAlertDialog's latest dialog outlives the app that showed it, so only a dialog
		// other than this one is taken for the new app's note.
		AlertDialog left = dialog();
		app = Robolectric.buildActivity(TalnolorApp.class, intent).setup().get();
		waitUntil("the first screen", () -> {
			AlertDialog note = dialog();
			if (note != null && note != left) {
				// Taps on every round while the note shows, so a tap that came too early is
				// repeated.
				tapDialogButton();
			}
			return app.getTopFragment(true) != null;
		});
		run(500);
	}

	/** Lets the app's threads and the main looper work for the given time. */
	public static void run(long millis) {
		// Idles the main looper every 20 ms instead of sleeping once, so work posted by the app's
		// threads runs while the time passes.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs what was posted during the last sleep. With millis 0 this is the only idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the intent to the app's service that takes it, as Android does (e.g. a push service's intent to the push receiver), and waits until the service has done its work. */
	@SuppressWarnings("unchecked")
	static void startService(Intent intent) throws ClassNotFoundException {
		// resolveService gives null when no service of the app takes the intent, and the next line
		// then throws a NullPointerException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), intent).create()
				.startCommand(0, 1).get();
		// Only an IntentService works on after startCommand. It gets up to 1000 × 20 ms = 20 s to
		// stop itself; other services return at once.
		for (int i = 0; i < 1000 && service instanceof IntentService && !shadowOf(service).isStoppedBySelf(); i++) {
			run(20);
		}
	}

	/** Starts the services that the app asked Android to start, each as Android does (see startService). */
	static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// getNextStartedService removes each intent, so services started by these services run
		// too, until none is left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService(intent);
		}
	}

	/** Lets the app work until the condition holds; fails naming what it waited for when it doesn't in time. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		try {
			StartApp.idleUntil(what, condition);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the screen on top is of the given class. */
	<T> T waitFor(Class<T> screen) {
		// the stack's top changes at once, the app shows it (or a dialog over it) a moment later
		waitUntil("the screen " + screen.getSimpleName(), () -> screen.isInstance(app.getTopFragment(true))
				&& (app.getCurrentFragment() == app.getTopFragment(true) || app.getCurrentFragment() == app.getTopFragment(false)));
		return screen.cast(app.getTopFragment(true));
	}

	/** Waits until the screen on top shows the text. */
	void waitForText(String text) {
		try {
			// The screen on top must be a TabbedScreen, since screenTexts casts it.
			waitUntil("the text \"" + text + "\" on the screen",
					() -> app.getTopFragment(true) instanceof TabbedScreen && screenTexts().contains(text));
		} catch (AssertionError e) {
			boolean shown = app.getTopFragment(true) instanceof TabbedScreen;
			// Adds what the screen shows to the failure, to tell a wrong screen from a missing
			// text.
			throw new AssertionError(e.getMessage() + "; " + app.getTopFragment(true) + " shows " + (shown ? screenTexts() : "no rows"), e);
		}
	}

	/** In the time dialog that shows (or is about to): sets the time and confirms it. */
	static void pickTime(int hour, int minute) {
		TimePicker time = find(waitForDialog().getWindow().getDecorView(), TimePicker.class);
		time.setHour(hour);
		time.setMinute(minute);
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		run(300);
	}

	/** Waits until a dialog shows, and returns it. */
	static AlertDialog waitForDialog() {
		waitUntil("a dialog", () -> dialog() != null);
		return dialog();
	}

	/** Waits until the app starts another activity (a calendar, maps, a browser), and returns its intent. */
	Intent waitForStartedActivity() {
		// Peeking leaves the intent in place; getNextStartedActivity then removes it, so a later
		// call waits for a new activity.
		waitUntil("an activity started by the app", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	View content() {
		return ((TabbedScreen) app.getTopFragment(true)).getContentView();
	}

	/** Taps the row with the given position on the screen on top. */
	void tapRow(int position) {
		// Rows carry their position as view id; see clickable.
		clickable(content(), position).performClick();
		run(300);
	}

	/** Taps the first row of the screen on top that shows the text. */
	void tapRow(String text) {
		row(content(), text).performClick();
		run(300);
	}

	/** Ticks or unticks the check box with the label on the screen on top. */
	void tapCheckBox(String label) {
		withText(content(), label).performClick();
		run(300);
	}

	/** Taps the icon at the right end of the first row that shows the text (a ride's "stops" icon). */
	void tapRowIcon(String text) {
		View row = row(content(), text);
		// Waits up to 250 × 20 ms = 5 s for layout. With width 0, x below would be -1, off the
		// row.
		for (int i = 0; i < 250 && row.getWidth() == 0; i++) {
			run(20);
		}
		// The last pixel column, where the icon sits, at half height.
		float x = row.getWidth() - 1;
		float y = row.getHeight() / 2f;
		// Up 50 ms after down keeps the gesture a tap, not a long press.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		run(300);
	}

	/** Taps the map at the place, as a finger does, and lets the map answer. */
	public static void tapMap(MapView map, k where) {
		Point p = map.a().f().a(where);
		// Both events carry the current uptime, 50 ms apart, as a real tap does.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		run(1000);
	}

	/** Presses the phone's Back key. */
	void back() {
		app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		run(300);
	}

	/** Taps the symbol beside the row that shows the text (the row's sub-item, e.g. the card beside the search button). */
	void tapBeside(String text) {
		View row = row(content(), text);
		ViewGroup pair = (ViewGroup) row.getParent();
		// Looks only at the siblings after the row; with none clickable nothing is tapped and the
		// app only runs.
		for (int i = pair.indexOfChild(row) + 1; i < pair.getChildCount(); i++) {
			View beside = firstClickable(pair.getChildAt(i));
			if (beside != null) {
				beside.performClick();
				break;
			}
		}
		run(300);
	}

	private static View firstClickable(View v) {
		// Descends only while v itself is not clickable; a clickable view is returned as it is,
		// not its children.
		for (int i = 0; !v.isClickable() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = firstClickable(((ViewGroup) v).getChildAt(i));
			if (r != null) {
				return r;
			}
		}
		return v.isClickable() ? v : null;
	}

	/** The row (the clickable part) under the root that shows the text. */
	public static View row(View root, String text) {
		return rowOf(withText(root, text));
	}

	private static View rowOf(View v) {
		// Climbs to the first clickable ancestor with an id of at least 0, skipping views without
		// an id (View.NO_ID is -1). A null view gives null.
		while (v != null && !(v.isClickable() && v.getId() >= 0)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** In the location finder: types the text and taps the suggestion with the name. */
	void pickLocation(String typed, String name) {
		EditText field = find(app.getWindow().getDecorView(), EditText.class);
		field.setText(typed);
		ListView list = null;
		// Polls up to 5 s for the suggestion list to hold the name. If it never does, the click
		// below gets position -1 or a null list.
		for (int i = 0; i < 250 && (list == null || position(list, name) < 0); i++) {
			run(20);
			list = find(app.getWindow().getDecorView(), ListView.class);
		}
		int p = position(list, name);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
		run(300);
	}

	/** In the connection form: picks start and destination, searches and gives the connections found. */
	List<String> searchConnections(String fromTyped, String from, String toTyped, String to) {
		waitFor(ConnectionRequestScreen.class);
		// Row 0 is the start field and row 2 the destination field.
		tapRow(0);
		pickLocation(fromTyped, from);
		waitFor(ConnectionRequestScreen.class);
		tapRow(2);
		pickLocation(toTyped, to);
		waitFor(ConnectionRequestScreen.class);
		tapRow("Search");
		waitFor(ConnectionOverview.class);
		waitForText("Later");
		return screenTexts();
	}

	/** In the list of the dialog showing: taps the item with the text. */
	static void tapDialogItem(String name) {
		// Requires a dialog showing; dialog() gives null otherwise.
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		int p = position(list, name);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
		run(300);
	}

	/**
	 * Taps the item with the title in the options menu of the screen on top, once the app shows that screen (the stack
	 * changes at once, the app switches to its top a moment later on the main thread).
	 */
	void tapMenu(String title) {
		waitUntil("the screen on top to show", () -> app.getCurrentFragment() == app.getTopFragment(true));
		// A fresh menu filled by the app each call, so it matches the screen now on top. An
		// unknown title selects nothing.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				app.onOptionsItemSelected(menu.getItem(i));
				break;
			}
		}
		run(300);
	}

	/** Long-presses the row with the given position on the screen on top and taps the action with the label. */
	void longPressRow(int position, String action) {
		longPress(clickable(content(), position), action);
	}

	/** Long-presses the first row that shows the text and taps the action with the label. */
	void longPressRow(String text, String action) {
		longPress(row(content(), text), action);
	}

	private static void longPress(View row, String action) {
		row.performLongClick();
		run(300);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			// Clicks every item with the label; none matching clicks nothing.
			if (items[i].toString().equals(action)) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			}
		}
		run(300);
	}

	private static int position(ListView list, String name) {
		// Each item's view is built from the adapter, so items scrolled out of sight are found
		// too. -1 when the list is null or has no such item.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The visible texts (and hints of empty fields) of the screen on top, in order. */
	List<String> screenTexts() {
		return texts(content());
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view not VISIBLE is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Shows the text, else the hint of an empty field, and never adds an empty string.
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? t.getHint().toString() : "";
			if (s.length() > 0) {
				out.add(s);
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Opens a stack from the navigation drawer, as the user does. */
	static void openFromDrawer(TalnolorBaseApp app, String stack) {
		// indexOf gives -1 for a name not in the array, and that is passed on as the position.
		int pos = Arrays.asList(app.getResources().getStringArray(R.array.haf_nav_stacknames)).indexOf(stack);
		((ListView) app.findViewById(R.id.drawer_list)).performItemClick(null, pos, pos);
	}

	/** The rows of the screen in front (see StartApp.rows). */
	static List<String> rows(TalnolorBaseApp app) {
		return StartApp.rows(app.findViewById(R.id.content_frame));
	}

	/** Taps row n of the screen in front (a row's view carries its index as id). */
	static void tap(TalnolorBaseApp app, int n) {
		clickable(app.findViewById(R.id.content_frame), n).performClick();
	}

	/** The dialog showing, or null. */
	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog stays known after it is dismissed, hence the isShowing check.
		return d != null && d.isShowing() ? d : null;
	}

	/** The text of the message dialog showing (the app writes it as a page into a web view). */
	static String dialogMessage() {
		WebView page = find(dialog().getWindow().getDecorView(), WebView.class);
		ShadowWebView s = shadowOf(page);
		// Prefers the page given with a base URL, as the app's message pages may come either way.
		return s.getLastLoadDataWithBaseURL() != null ? s.getLastLoadDataWithBaseURL().data : s.getLastLoadData().data;
	}

	/** Waits until a message dialog shows (a progress dialog has no message page) and gives its text, or null after twenty seconds. */
	static String waitForMessage() {
		// Up to 1000 × 20 ms = 20 s; a dialog without a web view, such as a progress dialog, does
		// not end the wait.
		for (int i = 0; i < 1000 && (dialog() == null || find(dialog().getWindow().getDecorView(), WebView.class) == null); i++) {
			run(20);
		}
		return dialog() != null && find(dialog().getWindow().getDecorView(), WebView.class) != null ? dialogMessage() : null;
	}

	static void tapDialogButton() {
		// The first visible button of the dialog, whatever its label.
		find(dialog().getWindow().getDecorView(), android.widget.Button.class).performClick();
	}

	public static <T extends View> T find(View v, Class<T> type) {
		// Only a visible view matches, but the children of a hidden group are still searched.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = find(((ViewGroup) v).getChildAt(i), type);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	static View clickable(View v, int id) {
		if (v.getId() == id && v.isClickable()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = clickable(((ViewGroup) v).getChildAt(i), id);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** The visible text view under v that shows the text, or null. */
	public static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match, line breaks included.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = withText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * As a launcher adds a widget: reads the app's widget provider from its manifest (the receiver of APPWIDGET_UPDATE
	 * and its android.appwidget.provider description), binds the widget id to it and returns the description.
	 */
	static AppWidgetProviderInfo bindWidget(int id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// The first receiver of the app that takes APPWIDGET_UPDATE. With none, get(0) throws.
		ResolveInfo receiver = pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
		XmlResourceParser xml = receiver.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the root element, whose attributes are the provider's description.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		String android = "http://schemas.android.com/apk/res/android";
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app.getPackageName(), receiver.activityInfo.name);
		// Reads the attributes in the android namespace. 0 stands for no initial layout.
		info.initialLayout = xml.getAttributeResourceValue(android, "initialLayout", 0);
		info.configure = new ComponentName(app.getPackageName(), xml.getAttributeValue(android, "configure"));
		shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, info.provider);
		return info;
	}

	/** As Android: hands the broadcast to the receivers of the app's manifest that take it. */
	static void broadcast(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage keeps the broadcast to the app's own receivers. Each receiver is a new
		// instance called directly on this thread.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
		}
	}
}
