package de.talnolor.android.livemap3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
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
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.TrainSearchPage;
import de.talnolor.main.JourneyUi;
import de.talnolor.main.StopoverInfoScreen;
import de.talnolor.main.TalnolorApp;
import de.talnolor.StandInServer;

import java.time.LocalTime;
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
	/** A train line and a bus line that run all day, so that trains are under way whenever the test runs. */
	private static final String TIMETABLE = "station 1|Alpha Hauptbahnhof|13.404954|52.520008\n"
			+ "station 2|Ginsterhöhe|13.462000|52.489900\n"
			+ "station 3|Holunderstraße|13.503100|52.568900\n"
			+ "station 4|Ilmensee|13.560200|52.601000\n"
			+ "line S 7|16|1@0 2@20|00:00-23:55/5|7001\n"
			+ "line Bus 9|32|3@0 4@20|00:00-23:50/10\n";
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

	/** Opens the live map from the navigation, waits for a train of the line on it, zooms in on it and taps it. */
	private TrainInfo tapATrain(String line) throws Exception {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		app.getNavigationHelper().matches("livemap");
		List<TrainInfo> trains = trainsOnTheMap(line);
		// the train farthest from the others, so that the tap finds it and not one passing it;
		// while the trains of both directions pass each other (every few minutes), wait until one is clear
		TrainInfo train = null;
		double farthest = -1;
		for (int wait = 0; wait < 60 && farthest < 2000; wait++) {
			if (wait > 0)
				JourneyUi.run(1000);
			farthest = -1;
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

	/** Waits for the trains of the line on the live map and returns them. */
	private List<TrainInfo> trainsOnTheMap(String line) throws Exception {
		List<TrainInfo> trains = new ArrayList<TrainInfo>();
		for (int i = 0; i < 50 && trains.isEmpty(); i++) {
			JourneyUi.run(200);
			for (int t = 0; t < 1000; t++) {
				TrainInfo candidate = TrainProvider.getInstance(app).getTrain("T" + t);
				if (candidate != null && line.equals(candidate.getTitle()) && candidate.updatePosition(true) != null)
					trains.add(candidate);
			}
		}
		assertTrue("no train on the map", !trains.isEmpty());
		return trains;
	}

	/** The live map from the drawer shows the trains of the timetable where they are now, buses too; a tap on one opens its flyout with its product's icon. */
	@Test
	public void liveMapShowsTrainsAndTheTappedTrainsFlyout() throws Exception {
		TrainInfo train = tapATrain("Bus 9");
		TextView name = (TextView) app.getWindow().getDecorView().findViewById(R.id.haf_map_train_name);
		assertNotNull("no train flyout", name);
		assertEquals("Bus 9 \u2192 " + train.getDestination(), name.getText().toString());
		// the bus's product group in the configuration is PROD3
		ImageView icon = (ImageView) app.getWindow().getDecorView().findViewById(R.id.haf_map_train_icon);
		assertSame(new CachedImage(app, "haf_products", "PROD3", false).getBitmap(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	/** The flyout's route button draws the tapped train's route over its stations; "More" lists its stops. */
	@Test
	public void tappedTrainShowsItsRouteAndItsStops() throws Exception {
		TrainInfo train = tapATrain("S 7");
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
		List<String> shown = StartApp.texts(app.findViewById(R.id.content_frame));
		assertTrue(shown.contains("Alpha Hauptbahnhof"));
		// headed with the run's name and direction
		assertEquals("S 7", shown.get(0));
		assertTrue(shown.get(1), shown.get(1).startsWith("To " + train.getDestination()));
	}

	/** A run's number found by the drawer's train search finds that run in the live map's train search too; the live map shows the picked one. */
	@Test
	public void trainFoundByItsNumberInTheLiveMapsTrainSearchIsShownOnTheMap() throws Exception {
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		StartApp.tapButton(StartApp.waitForStartupMessage());
		StartApp.waitForFirstScreen(app);
		// the S 7 that left Alpha Hauptbahnhof in the last five minutes: the k-th run from there has number 7001 + 2k
		int run = LocalTime.now().toSecondOfDay() / 300;
		String number = String.valueOf(7001 + 2 * run);
		List<String> stacks = Arrays.asList(app.getResources().getStringArray(R.array.haf_nav_stacknames));
		((ListView) app.findViewById(R.id.drawer_list)).performItemClick(null, stacks.indexOf("trainsearch"), stacks.indexOf("trainsearch"));
		StartApp.idleUntil("the train search", () -> JourneyUi.find(app.findViewById(R.id.content_frame), EditText.class) != null);
		JourneyUi.find(app.findViewById(R.id.content_frame), EditText.class).setText(number);
		JourneyUi.row(app.findViewById(R.id.content_frame), "Search").performClick();
		StartApp.idleUntil("the train found", () -> StartApp.texts(app.findViewById(R.id.content_frame)).containsAll(List.of("S 7", "Alpha Hauptbahnhof -> Ginsterh\u00f6he")));

		((ListView) app.findViewById(R.id.drawer_list)).performItemClick(null, stacks.indexOf("trainsearch_livemap"), stacks.indexOf("trainsearch_livemap"));
		StartApp.idleUntil("the live map's train search", () -> app.getCurrentFragment() instanceof TrainSearchPage);
		((EditText) app.findViewById(R.id.trainsearchlivemap_edittext)).setText(number);
		ListView results = (ListView) app.findViewById(R.id.trainsearchlivemap_listview);
		StartApp.idleUntil("the train found", () -> results.getCount() > 0);
		String dep = String.format("%02d:%02d", run * 5 / 60, run * 5 % 60), arr = String.format("%02d:%02d", (run * 5 + 20) / 60 % 24, (run * 5 + 20) % 60);
		assertEquals(List.of("S 7 \u2192 Ginsterh\u00f6he", "Alpha Hauptbahnhof (" + dep + ") - Ginsterh\u00f6he (" + arr + ")"),
				StartApp.texts(results.getAdapter().getView(0, null, results)));
		assertEquals(1, results.getCount());
		results.performItemClick(null, 0, 0);
		StartApp.idleUntil("the live map", () -> "livemap".equals(app.getCurrentStackName()) && JourneyUi.find(app.getWindow().getDecorView(), MapView.class) != null);
		MapView map = JourneyUi.find(app.getWindow().getDecorView(), MapView.class);
		// the map shows the run where it is (within a minute's way)
		StartApp.idleUntil("the map on the train", () -> Math.abs(map.a().a().b.c - whereNow(run * 5).c) < 0.003
				&& Math.abs(map.a().a().b.b - whereNow(run * 5).b) < 0.0015);
		// the trains run on this map: zoomed in, a tap on the run finds it once they are drawn
		map.a().a(b_2.a(map.a().a().b, 15));
		TextView name = null;
		for (int i = 0; i < 20 && name == null; i++) {
			JourneyUi.tapMap(map, whereNow(run * 5));
			name = (TextView) app.getWindow().getDecorView().findViewById(R.id.haf_map_train_name);
		}
		assertNotNull("no train flyout", name);
		assertTrue(name.getText().toString(), name.getText().toString().startsWith("S 7 \u2192 "));
	}

	/** Where the S 7 that left Alpha Hauptbahnhof at the minute of the day is now: on the straight line to Ginsterhöhe, reached in 20 minutes. */
	private static k whereNow(int minute) {
		double part = (LocalTime.now().toSecondOfDay() / 60.0 - minute) / 20;
		return new k(52.520008 + part * (52.4899 - 52.520008), 13.404954 + part * (13.462 - 13.404954));
	}
}
