package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talnolor.stubserver.JourneyPlannerServer;
import de.talnolor.stubserver.MapDataServer;
import de.talnolor.tiles.views.TileMapPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkMapsTest {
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

	private static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static TextView text(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = text(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The network maps from the drawer list the maps of the server's index; the chosen one shows the server's tiles. */
	@Test
	public void networkMapsListTheServersMapsAndShowTheChosenOnesTiles() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		idle(3000);
		app.getNavigationHelper().matches("networkmaps");
		View root = app.getWindow().getDecorView();
		for (int i = 0; i < 100 && text(root, "IC 7") == null; i++)
			idle(100);
		assertNotNull(text(root, "IC 7"));
		assertNotNull(text(root, "Bus 42"));
		View row = text(root, "S 3");
		while (!row.isClickable())
			row = (View) row.getParent();
		row.performClick();
		idle(1000);
		assertTrue(app.getTopFragment(true) instanceof TileMapPanel);
		View map = app.getTopFragment(true).getContentView();
		draw(map);
		idle(2000);
		Bitmap shown = draw(map);
		assertEquals(0xFF000000 | MapDataServer.TILE_COLOUR, shown.getPixel(shown.getWidth() / 2 + 5, shown.getHeight() / 2 + 5));
	}
}
