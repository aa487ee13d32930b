package de.talnolor.android.livemap3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b_2;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.StartApp;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.framework.TrainSearchPage;
import de.talnolor.main.JourneyUi;
import de.talnolor.main.StopoverInfoScreen;
import de.talnolor.main.TalnolorApp;
import de.talnolor.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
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
	@Rule
	public final StandInServer server = new StandInServer(TIMETABLE);
	private TalnolorApp app;

	@After
	public void leaveTheMap() throws Exception {
		// leaving the map stops its train threads
		if (app != null) {
			app.getNavigationHelper().matches("connection");
			JourneyUi.run(500);
		}
	}

	/** Opens the live map from the navigation, waits for a train of the timetable on it, zooms in on it and taps it. */
	private TrainInfo tapATrain() throws Exception {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		app.getNavigationHelper().matches("livemap");
		List<TrainInfo> trains = trainsOnTheMap();
		// the train farthest from the others, so that the tap finds it and not one passing it
		TrainInfo train = null;
		double farthest = -1;
		for (TrainInfo candidate : trains) {
			double nearest = Double.MAX_VALUE;
			for (TrainInfo other : trains) {
				ItemSnapshot a = candidate.updatePosition(true), b = other.updatePosition(true);
				if (other != candidate)
					nearest = Math.min(nearest, Math.hypot(a.getWidth() - b.getWidth(), a.getHeight() - b.getHeight()));
			}
			if (nearest > farthest) {
				farthest = nearest;
				train = candidate;
			}
		}
		// the user zooms in on the train
		MapView map = JourneyUi.find(app.getWindow().getDecorView(), MapView.class);
		ItemSnapshot where = train.updatePosition(true);
		map.a().a(b_2.a(new k(where.getWidth() / 1e6, where.getHeight() / 1e6), 15));
		JourneyUi.run(1500);
		where = train.updatePosition(true);
		JourneyUi.tapMap(map, new k(where.getWidth() / 1e6, where.getHeight() / 1e6));
		return train;
	}

	/** Waits for the trains of the live map's line and returns them. */
	private List<TrainInfo> trainsOnTheMap() throws Exception {
		List<TrainInfo> trains = new ArrayList<TrainInfo>();
		for (int i = 0; i < 50 && trains.isEmpty(); i++) {
			JourneyUi.run(200);
			for (int t = 0; t < 600; t++) {
				TrainInfo candidate = TrainProvider.getInstance(app).getTrain("T" + t);
				if (candidate != null && "S 7".equals(candidate.getTitle()) && candidate.updatePosition(true) != null)
					trains.add(candidate);
			}
		}
		assertTrue("no train on the map", !trains.isEmpty());
		return trains;
	}

	/** The live map from the drawer shows the trains of the timetable where they are now; a tap on one opens its flyout. */
	@Test
	public void liveMapShowsTrainsAndTheTappedTrainsFlyout() throws Exception {
		TrainInfo train = tapATrain();
		TextView name = (TextView) app.getWindow().getDecorView().findViewById(R.id.haf_map_train_name);
		assertNotNull("no train flyout", name);
		assertEquals("S 7 \u2192 " + train.getDestination(), name.getText().toString());
	}

	/** The flyout's route button draws the tapped train's route over its stations; "More" lists its stops. */
	@Test
	public void tappedTrainShowsItsRouteAndItsStops() throws Exception {
		TrainInfo train = tapATrain();
		app.getWindow().getDecorView().findViewById(R.id.haf_map_train_highlight).performClick();
		LiveMapScreen map = (LiveMapScreen) app.getCurrentFragment();
		StartApp.idleUntil("the route line", () -> map.getRoutes().size() == 1);
		// the line runs from the train's first station to its last
		ItemSnapshot[] line = map.getRoutes().get(0).getStops();
		assertEquals(2, line.length);
		int alpha = "Alpha Hauptbahnhof".equals(train.getOrigin()) ? 0 : 1;
		assertEquals(52520008, line[alpha].getWidth());
		assertEquals(13462000, line[1 - alpha].getHeight());
		app.getWindow().getDecorView().findViewById(R.id.haf_map_train_more).performClick();
		StartApp.idleUntil("the train's stops", () -> app.getCurrentFragment() instanceof StopoverInfoScreen
				&& StartApp.texts(app.findViewById(R.id.content_frame)).contains("Ginsterh\u00f6he"));
		assertTrue(StartApp.texts(app.findViewById(R.id.content_frame)).contains("Alpha Hauptbahnhof"));
	}

	/** The live map's train search from the navigation finds the trains of a line; the live map shows the picked one. */
	@Test
	public void trainPickedInTheLiveMapsTrainSearchIsShownOnTheMap() throws Exception {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);
		int entry = Arrays.asList(app.getResources().getStringArray(R.array.haf_nav_stacknames)).indexOf("trainsearch_livemap");
		((ListView) app.findViewById(R.id.drawer_list)).performItemClick(null, entry, entry);
		StartApp.idleUntil("the train search", () -> app.getCurrentFragment() instanceof TrainSearchPage);
		((EditText) app.findViewById(R.id.trainsearchlivemap_edittext)).setText("S 7");
		ListView results = (ListView) app.findViewById(R.id.trainsearchlivemap_listview);
		StartApp.idleUntil("the trains found", () -> results.getCount() > 4);
		// the runs found end from this minute on, both ways every five minutes: the fifth left 5-10 minutes ago
		results.performItemClick(null, 4, 4);
		StartApp.idleUntil("the live map", () -> "livemap".equals(app.getCurrentStackName()) && JourneyUi.find(app.getWindow().getDecorView(), MapView.class) != null);
		MapView map = JourneyUi.find(app.getWindow().getDecorView(), MapView.class);
		// the train runs on the straight line from Alpha Hauptbahnhof to Ginsterhöhe
		StartApp.idleUntil("the map on the train", () -> {
			double part = (map.a().a().b.c - 13.404954) / (13.462 - 13.404954);
			return part >= 0 && part <= 1 && Math.abs(map.a().a().b.b - (52.520008 + part * (52.4899 - 52.520008))) < 0.0001;
		});
		// the trains run on this map: zoomed in, a tap on its middle finds the train once they are drawn
		map.a().a(b_2.a(map.a().a().b, 15));
		TextView name = null;
		for (int i = 0; i < 20 && name == null; i++) {
			JourneyUi.tapMap(map, map.a().a().b);
			name = (TextView) app.getWindow().getDecorView().findViewById(R.id.haf_map_train_name);
		}
		assertNotNull("no train flyout", name);
		assertTrue(name.getText().toString(), name.getText().toString().startsWith("S 7 \u2192 "));
	}
}
