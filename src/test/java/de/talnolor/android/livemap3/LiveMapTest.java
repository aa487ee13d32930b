package de.talnolor.android.livemap3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b_2;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.main.JourneyUi;
import de.talnolor.main.TalnolorApp;
import de.talnolor.stubserver.JourneyPlannerServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {
	/** One line that runs all day, so that trains are under way whenever the test runs. */
	private static final String TIMETABLE = "station 1|Alpha Hauptbahnhof|13.404954|52.520008\n"
			+ "station 2|Ginsterhöhe|13.462000|52.489900\n"
			+ "line S 7|16|1@0 2@20|00:00-23:55/5\n";
	private JourneyPlannerServer server;
	private TalnolorApp app;

	@Before
	public void startServer() throws Exception {
		server = new JourneyPlannerServer(new ByteArrayInputStream(TIMETABLE.getBytes(StandardCharsets.UTF_8)));
		server.start(JourneyPlannerServer.DEFAULT_PORT);
	}

	@After
	public void leaveTheMap() throws Exception {
		// leaving the map stops its train threads
		try {
			if (app != null) {
				app.getNavigationHelper().matches("connection");
				JourneyUi.run(500);
			}
		} finally {
			server.stop();
		}
	}

	/** The live map from the drawer shows the trains of the timetable where they are now; a tap on one opens its flyout. */
	@Test
	public void liveMapShowsTrainsAndTheTappedTrainsFlyout() throws Exception {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		app.getNavigationHelper().matches("livemap");
		TrainInfo train = null;
		for (int i = 0; i < 50 && train == null; i++) {
			JourneyUi.run(200);
			for (int t = 0; t < 600 && train == null; t++) {
				TrainInfo candidate = TrainProvider.getInstance(app).getTrain("T" + t);
				if (candidate != null && "S 7".equals(candidate.getTitle()) && candidate.updatePosition(true) != null)
					train = candidate;
			}
		}
		assertNotNull("no train on the map", train);
		// the user zooms in on the train
		MapView map = JourneyUi.find(app.getWindow().getDecorView(), MapView.class);
		ItemSnapshot where = train.updatePosition(true);
		map.a().a(b_2.a(new k(where.getWidth() / 1e6, where.getHeight() / 1e6), 15));
		JourneyUi.run(1500);
		where = train.updatePosition(true);
		Point p = map.a().f().a(new k(where.getWidth() / 1e6, where.getHeight() / 1e6));
		long t0 = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		JourneyUi.run(1000);
		TextView name = (TextView) app.getWindow().getDecorView().findViewById(R.id.haf_map_train_name);
		assertNotNull("no train flyout", name);
		assertEquals("S 7 \u2192 " + train.getDestination(), name.getText().toString());
	}
}
