package de.talnolor.main;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TimePicker;

import de.talnolor.stubserver.JourneyPlannerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Scratch15Test {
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

	@Test
	public void arrivals() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("departure");
		ui.waitFor(RequestFormScreen.class);
		JourneyUi.run(500);
		System.out.println("FORM " + ui.screenTexts());
		try { java.lang.reflect.Field f = RequestFormScreen.class.getDeclaredField("locationField"); f.setAccessible(true);
		Object lf = f.get(ui.app.getTopFragment(true)); System.out.println("LF value=[" + ((de.talnolor.framework.InputField) lf).getValue() + "]");
		f = RequestFormScreen.class.getDeclaredField("currentState"); f.setAccessible(true); System.out.println("STATE " + f.get(ui.app.getTopFragment(true)));
		} catch (Exception e) { e.printStackTrace(); }

		ui.tapRow("Search");
		JourneyUi.run(500);
		System.out.println("EMPTY " + (JourneyUi.dialog() != null ? JourneyUi.dialogMessage() : "no dialog"));
		if (JourneyUi.dialog() != null) JourneyUi.tapDialogButton();
		JourneyUi.run(500);
		ui.waitFor(RequestFormScreen.class);
		JourneyUi.run(500);
		ui.tapRow(0);
		ui.pickLocation("Ilm", "Ilmensee");
		ui.waitFor(RequestFormScreen.class);
		ui.tapRow(1);
		TimePicker time = JourneyUi.find(JourneyUi.dialog().getWindow().getDecorView(), TimePicker.class);
		time.setHour(16);
		time.setMinute(40);
		JourneyUi.dialog().findViewById(de.talnolor.android.dbzugradarpv.R.id.arrButton).performClick();
		JourneyUi.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JourneyUi.run(300);
		System.out.println("FORM2 " + ui.screenTexts());
		ui.tapRow("Search");
		ui.waitFor(StationBoard.class);
		ui.waitForText("Arrivals after");
		System.out.println("BOARD " + ui.screenTexts());
		ui.tapRow("Arrivals after");
		JourneyUi.run(6000);
		System.out.println("BOARD2 " + ui.screenTexts());
		ui.tapRow(ui.screenTexts().get(4));
		ui.waitFor(StopoverInfoScreen.class);
		JourneyUi.run(2000);
		System.out.println("RUN " + ui.screenTexts());
		web(ui.content());
	}

	static void web(android.view.View v) {
		if (v instanceof android.webkit.WebView) { org.robolectric.shadows.ShadowWebView w = org.robolectric.Shadows.shadowOf((android.webkit.WebView) v);
			System.out.println("WEB " + (w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data : w.getLastLoadData() != null ? w.getLastLoadData().data : null)); }
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) web(((android.view.ViewGroup) v).getChildAt(i));
	}

	static void dump(android.view.View v, String ind) {
		System.out.println("V " + ind + v.getClass().getSimpleName() + " id=" + v.getId() + " click=" + v.isClickable() + (v instanceof android.widget.TextView ? " t=" + ((android.widget.TextView) v).getText() : ""));
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void trainsearch() {
		JourneyUi ui = new JourneyUi();
		ui.app.openStackLater("trainsearch");
		ui.waitFor(DetailListener.class);
		JourneyUi.run(500);
		ui.tapRow("Search");
		JourneyUi.run(500);
		System.out.println("EMPTY " + (JourneyUi.dialog() != null ? JourneyUi.dialogMessage() : "no dialog"));
		if (JourneyUi.dialog() != null) JourneyUi.tapDialogButton();
		JourneyUi.run(500);
		ui.waitFor(DetailListener.class);
		JourneyUi.find(ui.content(), EditText.class).setText("42");
		ui.tapRow("Search");
		ui.waitFor(TrainSearchScreen.class);
		JourneyUi.run(2000);
		System.out.println("TS " + ui.screenTexts().subList(0, 8));
		ui.tapRow("Bus 42");
		JourneyUi.run(5000);
		System.out.println("TOP " + ui.app.getTopFragment(true).getClass().getSimpleName());
		System.out.println("TRUN " + ui.screenTexts());
		web(ui.content());
		if (JourneyUi.dialog() != null) System.out.println("TDLG " + JourneyUi.dialogMessage());
		ui.tapRow("Take as my train");
		JourneyUi.run(3000);
		System.out.println("TOP2 " + ui.app.getTopFragment(true).getClass().getSimpleName());
		System.out.println("MY " + ui.screenTexts());
		web(ui.content());
	}
}
