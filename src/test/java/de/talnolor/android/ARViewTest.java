package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppHelper;
import de.talnolor.main.JourneyUi;
import de.talnolor.main.Location2;
import de.talnolor.main.TalnolorApp;
import de.talnolor.stubserver.JourneyPlannerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {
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

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The AR view, started for a station as the location screen starts it, puts the stations around it on its ring and shows the station itself. */
	@Test
	public void arViewShowsTheStationsAroundTheChosenStation() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		AppHelper.startArActivity(app, new Location2("Alpha Hauptbahnhof", 8000001, 13404954, 52520008));
		Intent intent = shadowOf(app).getNextStartedActivity();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<ARActivity> view = Robolectric.buildActivity(ARActivity.class, intent).setup();
		ARActivity ar = view.get();
		for (int i = 0; i < 100 && !shows(ar.findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer), "Alpha Hauptbahnhof"); i++)
			JourneyUi.run(100);
		assertEquals(10, ar.stations.size());
		assertTrue(shows(ar.findViewById(R.id.stationsContainer), "Alpha Nord"));
		assertTrue(shows(ar.findViewById(R.id.stationsContainer), "Ilmensee"));
		assertTrue(shows(ar.findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer), "Alpha Hauptbahnhof"));
		assertTrue(shows(ar.findViewById(R.id.stationsFrame).findViewById(R.id.moreContainer), "0 m | 0 min"));
		// leaving the AR view stops its timer and sensors
		view.pause();
	}
}
