package de.talnolor.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b.k;

import de.talnolor.android.detail.LocationLayerConfig;
import de.talnolor.main.JourneyUi;
import de.talnolor.main.TalnolorApp;
import de.talnolor.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobilityMapTest {
	@Rule
	public final StandInServer server = new StandInServer();
	private TalnolorApp app;

	@After
	public void leaveTheMap() throws Exception {
		// leaving the map stops its train threads
		if (app != null) {
			// Opening the connection stack is what leaves the map; run(500) gives its threads time
			// to stop.
			app.getNavigationHelper().matches("connection");
			JourneyUi.run(500);
			// the layer settings live as long as the process: the next test starts without the layer
			LocationLayerConfig.getInstance(app).setGroupEnabled(0, false);
		}
	}

	/** the view showing the text, once the screen shows it */
	private View shown(String text) throws InterruptedException {
		View v = null;
		// Up to 100 rounds of 100 ms.
		for (int i = 0; i < 100 && v == null; i++) {
			JourneyUi.run(100);
			v = JourneyUi.withText(app.getWindow().getDecorView(), text);
		}
		assertNotNull("not shown: " + text, v);
		return v;
	}

	/** A location layer chosen on the mobility map's layer settings puts its stations on the map; a station's window opens its details. */
	@Test
	public void mobilityMapShowsTheStationsOfTheChosenLocationLayer() throws Exception {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		app.getNavigationHelper().matches("mobilitymap");
		View layers = shown("Layers");
		JourneyUi.run(1000);
		layers.performClick();
		shown("Stations").performClick();
		JourneyUi.run(500);
		// Back closes the layer settings and returns to the map.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		JourneyUi.run(3000);
		// No station details are open before any tap.
		assertNull(JourneyUi.withText(app.getWindow().getDecorView(), "Birkenhain"));

		MapView map = JourneyUi.find(app.getWindow().getDecorView(), MapView.class);
		// Two taps on the same spot: the first opens the station's window, and the second, on that
		// window, opens its details.
		JourneyUi.tapMap(map, new k(52.5473, 13.4512));
		JourneyUi.tapMap(map, new k(52.5473, 13.4512));
		assertNotNull("no details of the tapped station", JourneyUi.withText(app.getWindow().getDecorView(), "Birkenhain"));
	}
}
