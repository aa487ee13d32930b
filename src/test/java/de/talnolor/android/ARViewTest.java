package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talnolor.StartApp;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppHelper;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.JourneyUi;
import de.talnolor.main.Location2;
import de.talnolor.main.StationBoard;
import de.talnolor.main.TalnolorApp;
import de.talnolor.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Matches the whole text exactly, anywhere under the view.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Starts the AR view for Alpha Hauptbahnhof as the location screen starts it and waits until the station shows as the chosen one. */
	private static ActivityController<ARActivity> openArView() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		// 13404954 and 52520008 are the station's longitude and latitude in micro-degrees, as in
		// LiveMapTest's timetable line for Alpha Hauptbahnhof.
		AppHelper.startArActivity(app, new Location2("Alpha Hauptbahnhof", 8000001, 13404954, 52520008));
		// The AR view is not built by the start; its intent is taken here so the test builds the
		// view itself below.
		Intent intent = shadowOf(app).getNextStartedActivity();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before setup(), so they exist when the activity starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched on before the view starts.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<ARActivity> view = Robolectric.buildActivity(ARActivity.class, intent).setup();
		// Up to 100 rounds of 100 ms, until the chosen station's panel shows its name.
		for (int i = 0; i < 100 && !shows(view.get().findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer), "Alpha Hauptbahnhof"); i++)
			JourneyUi.run(100);
		return view;
	}

	/** The AR view, started for a station as the location screen starts it, puts the stations around it on its ring and shows the station itself. */
	@Test
	public void arViewShowsTheStationsAroundTheChosenStation() throws Exception {
		ActivityController<ARActivity> view = openArView();
		ARActivity ar = view.get();
		assertEquals(10, ar.stations.size());
		assertTrue(shows(ar.findViewById(R.id.stationsContainer), "Alpha Nord"));
		assertTrue(shows(ar.findViewById(R.id.stationsContainer), "Ilmensee"));
		assertTrue(shows(ar.findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer), "Alpha Hauptbahnhof"));
		// Distance and time are zero because the chosen station is the place the view was opened
		// for.
		assertTrue(shows(ar.findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer), "0 m | 0 min"));
		// leaving the AR view stops its timer and sensors
		view.pause();
	}

	/** Taps the chosen station's panel and the menu item; returns the link the AR view sends as it closes. */
	private static Intent linkFromMenu(String item) throws Exception {
		ARActivity ar = openArView().get();
		ar.findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer).performClick();
		// The panel's tap opens a menu; the item is picked by its label, not its position.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(java.util.Arrays.asList(menu.getItems()).indexOf(item));
		JourneyUi.run(300);
		// Choosing an item closes the AR view, which sends its link as it goes.
		assertTrue(ar.isFinishing());
		return shadowOf(ar).getNextStartedActivity();
	}

	/** Android starts the activity the link resolves to with it; the app starts, its start note is answered, and the screen it opens shows. */
	private static TalnolorApp deliver(Intent link) throws Exception {
		// The link names no class; resolving it through the manifest must yield TalnolorApp.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(TalnolorApp.class.getName(), target.activityInfo.name);
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class, link).setup().get();
		// A start by link shows the startup message too, and it must be answered before the first
		// screen appears.
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);
		return app;
	}

	/** "Connection from here": the app opens its connection form with the station as start. */
	@Test
	public void connectionFromHereOpensTheConnectionFormFromTheStation() throws Exception {
		Intent link = linkFromMenu("Connection from here");
		assertEquals("navigator://query?S=Alpha Hauptbahnhof", link.getDataString());
		TalnolorApp app = deliver(link);

		assertEquals("connection", app.getCurrentStackName());
		assertTrue(app.getCurrentFragment() instanceof ConnectionRequestScreen);
		// The form's first row is the start field, filled in with the station.
		assertEquals("Alpha Hauptbahnhof", StartApp.rows(app.findViewById(R.id.content_frame)).get(0));
	}

	/** "Departures": the link, which names no app, reaches the app, which shows the departures of the station. */
	@Test
	public void departuresShowTheDeparturesOfTheStation() throws Exception {
		Intent link = linkFromMenu("Departures");
		assertEquals("navigator://stboard?input=Alpha Hauptbahnhof", link.getDataString());
		TalnolorApp app = deliver(link);

		// The departures arrive from the server after the screen shows, hence the wait for a known
		// one.
		StartApp.idleUntil("the departures", () -> app.getCurrentFragment() instanceof StationBoard
				&& StartApp.texts(app.findViewById(R.id.content_frame)).contains("S 3 → Ginsterhöhe"));
		assertEquals("departure", app.getCurrentStackName());
		List<String> shown = StartApp.texts(app.findViewById(R.id.content_frame));
		// The screen leads with the station's name.
		assertEquals("Alpha Hauptbahnhof", shown.get(0));
		assertTrue(shown.toString(), shown.contains("S 3 → Alpha Nord"));
	}

	/** The app's page of the own position offers the camera view; tapped, it opens the AR view, which rings the phone with the stations around it. */
	@Test
	public void arViewOpensFromTheAppsLocationPage() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// About 90 m from Alpha Hauptbahnhof (52.520008, 13.404954).
		here.setLatitude(52.5205);
		here.setLongitude(13.404);
		here.setAccuracy(20);
		// Timed now, so the fix is current.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		// Only queued: the stack opens while the loop below runs the looper.
		app.openStackLater("location");
		View row = null;
		for (int i = 0; i < 100 && row == null; i++) {
			JourneyUi.run(100);
			row = JourneyUi.withText(app.getWindow().getDecorView(), "Camera view");
		}
		assertTrue("no camera view row", row != null);
		// The label may not take clicks itself; its nearest clickable ancestor is the row.
		while (!row.isClickable())
			row = (View) row.getParent();
		row.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ARActivity.class.getName(), intent.getComponent().getClassName());

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<ARActivity> view = Robolectric.buildActivity(ARActivity.class, intent).setup();
		ARActivity ar = view.get();
		// Waits up to 10 s for the stations around the position.
		for (int i = 0; i < 100 && !shows(ar.findViewById(R.id.stationsContainer), "Alpha Nord"); i++)
			JourneyUi.run(100);
		assertEquals(10, ar.stations.size());
		// Opened from a position rather than a chosen station, the view puts Alpha Hauptbahnhof on
		// the ring with the others.
		assertTrue(shows(ar.findViewById(R.id.stationsContainer), "Alpha Hauptbahnhof"));
		assertTrue(shows(ar.findViewById(R.id.stationsContainer), "Ilmensee"));
		view.pause();
	}
}
