package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.talnolor.StandInServer;
import de.talnolor.android.dbzugradarpv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4, J5 and J25: the run of a train tapped on the departure board, that train taken as "my train", the route to one of its stops. */
@RunWith(RobolectricTestRunner.class)
public class TrainRunJobTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/** The departures of Alpha Hauptbahnhof from 14:05; taps the RE 1 to Cedernplatz (14:31) and waits for its run. */
	private static JourneyUi openRunOfTheRe1() {
		return openRunOfTheRe1(new JourneyUi(), 0);
	}

	/** As above, some days from the day that the form's picker shows (today, unless set). */
	private static JourneyUi openRunOfTheRe1(JourneyUi ui, int days) {
		DepartureBoardTest.board(ui, "Alpha H", "Alpha Hauptbahnhof", 14, 5, false, false, days);
		ui.waitForText("RE 1 → Cedernplatz");
		ui.tapRow("RE 1 → Cedernplatz");
		ui.waitFor(StopoverInfoScreen.class);
		ui.waitForText("Cedernplatz");
		return ui;
	}

	/** The stops of the train, each with its times and platform, from where it starts to where it ends. */
	private static final List<String> RUN = List.of("14:10", "Erlenbrück", "Pl. 1", "14:19", "14:19", "Dünenweg", "Pl. 2",
			"14:31", "14:31", "Alpha Hauptbahnhof", "Pl. 3", "14:43", "14:43", "Birkenhain", "Pl. 1", "14:54", "Cedernplatz", "Pl. 2");

	/** The screen's texts: the train's name, then its run. */
	private static void assertShowsTheRun(List<String> shown) {
		assertEquals("RE 1", shown.get(0));
		int first = shown.indexOf("14:10");
		assertTrue(shown.toString(), first > 0);
		assertEquals(RUN, shown.subList(first, first + RUN.size()));
	}

	/** J4: the train run lists every stop of the RE 1 with its times. */
	@Test
	public void departureShowsTheRunOfItsTrain() {
		JourneyUi ui = openRunOfTheRe1();

		assertShowsTheRun(ui.screenTexts());
	}

	/** J25: a stop of the run, its place shown, "Route" hands the way there to the external maps. */
	@Test
	public void routeToAStopOpensExternalMaps() {
		JourneyUi ui = openRunOfTheRe1();
		ui.tapRow("Alpha Hauptbahnhof");
		ui.waitFor(LocationInfoScreen.class);
		ui.waitForText("Route");
		ui.tapRow("Route");

		Intent maps = ui.waitForStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?f=d&saddr=&daddr=52.520008,13.404954(Alpha Hauptbahnhof)", maps.getDataString());
	}

	/** The marks on the run's line, as the names of the pictures they show, in order. */
	private static List<String> stopMarks(View v, List<String> out) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() > 0) {
			out.add(v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			stopMarks(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The run of a train on another day: tomorrow's stops are all ahead, those of two days ago all passed, whatever the time of day. */
	@Test
	public void runOfAnotherDayMarksItsStopsByDate() {
		JourneyUi ui = openRunOfTheRe1(new JourneyUi(), 1);
		List<String> marks = stopMarks(ui.app.findViewById(R.id.content_frame), new ArrayList<String>());
		assertEquals(List.of("START", "STOP", "STOP", "STOP", "TARGET"), marks);

		openRunOfTheRe1(ui, -2);
		marks = stopMarks(ui.app.findViewById(R.id.content_frame), new ArrayList<String>());
		assertEquals(List.of("START_TRAIN", "STOP_TRAIN", "STOP_TRAIN", "STOP_TRAIN", "TARGET_TRAIN"), marks);
	}

	/** J5: "take as my train" makes it the train that the "my train" section shows. */
	@Test
	public void trainTakenAsMyTrainIsShownInMyTrain() {
		JourneyUi ui = openRunOfTheRe1();
		ui.tapRow("Take as my train");

		ui.app.openStackLater("main");
		JourneyUi.run(500);
		ui.app.openStackLater("my_train");
		ui.waitFor(TrainInfoScreen.class);
		ui.waitForText("Cedernplatz");
		assertEquals("my_train", ui.app.getCurrentStackName());
		assertShowsTheRun(ui.screenTexts());
	}

	/** J5: a refresh of "my train" that the server doesn't answer ends in the app's error dialog, not in an endless wait. */
	@Test
	public void myTrainRefreshWithoutServerShowsTheError() {
		JourneyUi ui = openRunOfTheRe1();
		ui.tapRow("Take as my train");
		ui.waitFor(TrainInfoScreen.class);
		server.stop();

		ui.tapMenu("Real-time information");
		JourneyUi.waitForDialog();
		assertTrue(JourneyUi.dialogMessage(), JourneyUi.dialogMessage().contains("The stops cannot be loaded."));
		JourneyUi.tapDialogButton();
		ui.waitFor(TrainInfoScreen.class);
		assertTrue(ui.screenTexts().containsAll(RUN));
	}
}
