package de.talnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.main.TalnolorApp;
import de.talnolor.stubserver.JourneyPlannerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone's launcher would, under Robolectric (not a test; run it with
 * {@code mvn -q test -Dtest=StartApp}): starts the stand-in servers (stubs/de/talnolor/stubserver) on
 * localhost:8089, launches the manifest's launcher activity, lets the startup finish, prints the startup
 * message and taps its button as a user would, then prints the title, the navigation and the rows of the
 * first screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Longest wait for one step of the startup, in ms. */
	static final long STEP_LIMIT = 30000;

	@Test
	public void start() throws Exception {
		// Null when another server already holds the port; the finally block then leaves that
		// server running.
		JourneyPlannerServer server = startServer();
		try {
			ActivityController<TalnolorApp> controller = launch();
			TalnolorApp app = controller.get();

			AlertDialog message = waitForStartupMessage();
			System.out.println("Startup message:");
			for (String line : texts(message.getWindow().getDecorView())) {
				System.out.println("  " + line);
			}
			tapButton(message);

			waitForFirstScreen(app);
			System.out.println();
			System.out.println("Screen: " + app.getActionBar().getTitle() + " (stack " + app.getCurrentStackName() + ", "
					+ app.getCurrentFragment().getClass().getSimpleName() + ")");
			System.out.println("Navigation drawer: " + drawerEntries(app));
			System.out.println("Rows:");
			for (String row : rows(app.findViewById(R.id.content_frame))) {
				System.out.println("  " + row);
			}
			File png = screenshot(app, new File("target/start.png"));
			System.out.println();
			System.out.println("Screenshot: " + png.getPath());
			// Ends the activity while the server still answers.
			controller.pause().stop().destroy();
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/** Starts the stand-in server; when the port is taken, the server already running there answers. */
	public static JourneyPlannerServer startServer() throws IOException {
		JourneyPlannerServer server = new JourneyPlannerServer();
		try {
			server.start(JourneyPlannerServer.DEFAULT_PORT);
			return server;
		} catch (BindException e) {
			return null;
		}
	}

	/** Launches TalnolorApp with the intent a home screen sends to the manifest's launcher activity. */
	public static ActivityController<TalnolorApp> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The package is that of the app's R class, so the intent matches the manifest's launcher
		// entry.
		intent.setClassName("de.talnolor.android.dbzugradarpv", TalnolorApp.class.getName());
		// setup() takes the activity from create through resume and makes it visible.
		return Robolectric.buildActivity(TalnolorApp.class, intent).setup();
	}

	/** Runs the main looper (which the startup thread posts to) until the condition holds. */
	public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// The limit counts from the start of this wait, so each step gets its own STEP_LIMIT.
		long end = System.currentTimeMillis() + STEP_LIMIT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Runs what the startup thread has posted so far; the sleep gives that thread time to
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more pass so that tasks posted by the step that met the condition also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The startup chain ends with a message dialog. */
	public static AlertDialog waitForStartupMessage() throws InterruptedException {
		// isShowing keeps out a dialog that is still the latest one but already dismissed.
		idleUntil("the startup message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the message's button, which lets the startup go on to the main stack. */
	public static void tapButton(AlertDialog message) throws InterruptedException {
		Button button = message.getButton(AlertDialog.BUTTON_NEGATIVE);
		button.performClick();
		// Runs what the click posted before the caller goes on to wait for the first screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first stack's screen is in the content frame and laid out. */
	public static void waitForFirstScreen(TalnolorBaseApp app) throws InterruptedException {
		// No overlay fragment and some text in the content frame: the screen is filled, not merely
		// attached.
		idleUntil("the first screen", () -> app.getCurrentFragment() != null && app.getOverlayFragment() == null
				&& app.findViewById(R.id.content_frame) != null
				&& !texts(app.findViewById(R.id.content_frame)).isEmpty());
	}

	/** The labels of the navigation drawer's list. */
	public static List<String> drawerEntries(Activity app) {
		List<String> entries = new ArrayList<String>();
		ListView list = (ListView) app.findViewById(R.id.drawer_list);
		Adapter adapter = list == null ? null : list.getAdapter();
		// A missing list or adapter gives an empty list of entries.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// With no view to reuse, getView builds a fresh row for each entry.
			entries.add(String.join(" ", texts(adapter.getView(i, null, list))));
		}
		return entries;
	}

	/**
	 * One line per row of the screen: a row is a view whose children hold no more than one row of text
	 * each, printed as its texts (an empty field shows its hint in brackets).
	 */
	public static List<String> rows(View root) {
		List<String> rows = new ArrayList<String>();
		collectRows(root, rows);
		return rows;
	}

	private static void collectRows(View v, List<String> rows) {
		// A hidden view yields no rows, nor does anything under it.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// A group of stacked rows is split; anything else becomes one line of all its texts.
		if (v instanceof ViewGroup && isListOfRows((ViewGroup) v)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectRows(g.getChildAt(i), rows);
			}
		} else {
			List<String> t = texts(v);
			if (!t.isEmpty()) {
				rows.add(String.join(" ", t));
			}
		}
	}

	/** A group whose children stand one above the other with text in more than one of them. */
	private static boolean isListOfRows(ViewGroup g) {
		int withText = 0;
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c.getVisibility() == View.VISIBLE && !texts(c).isEmpty()) {
				withText++;
			}
		}
		// One child with text is a wrapper, so the recursion goes down into it.
		if (withText == 1) {
			return true;
		}
		// No text: collectRows then finds none and adds no row.
		if (withText == 0) {
			return false;
		}
		for (int i = 0; i < g.getChildCount(); i++) {
			for (int j = 0; j < i; j++) {
				View a = g.getChildAt(i);
				View b = g.getChildAt(j);
				// Two laid-out children whose vertical spans overlap sit side by side, so the
				// group is one row. E.g. tops 0 and 10, bottoms 40 and 50: 0 < 50 and 10 < 40
				// overlap.
				if (a.getVisibility() == View.VISIBLE && b.getVisibility() == View.VISIBLE && a.getHeight() > 0
						&& b.getHeight() > 0 && a.getTop() < b.getBottom() && b.getTop() < a.getBottom()) {
					return false;
				}
			}
		}
		return true;
	}

	/** The visible texts under a view, in drawing order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collectTexts(v, out);
		return out;
	}

	private static void collectTexts(View v, List<String> out) {
		// Null is accepted so that findViewById results can be passed straight in.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Text made only of blanks counts as empty.
			String text = t.getText().toString().trim();
			if (text.isEmpty() && t.getHint() != null && t.getHint().length() > 0) {
				text = "[" + t.getHint().toString().trim() + "]";
			} else if (text.isEmpty() && t.getBackground() != null && t.getWidth() > 0) {
				text = "[        ]";
			}
			if (!text.isEmpty()) {
				out.add(text);
			}
		} else if (v instanceof WebView) {
			String data = shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
					? shadowOf((WebView) v).getLastLoadDataWithBaseURL().data : null;
			if (data != null) {
				// The head goes first, with (?s) letting it span lines; line breaks become " / ",
				// and then every other tag is dropped.
				String text = data.replaceAll("(?s)<head>.*</head>", "").replaceAll("<br>", " / ")
						.replaceAll("<[^>]*>", "").trim();
				if (!text.isEmpty()) {
					out.add(text);
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the window (action bar and content) into a PNG file. */
	public static File screenshot(Activity app, File file) throws IOException {
		View decor = app.getWindow().getDecorView();
		// The decor view must be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates target/ when it is missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
