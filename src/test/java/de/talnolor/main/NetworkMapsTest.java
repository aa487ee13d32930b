package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.talnolor.StandInServer;
import de.talnolor.stubserver.MapDataServer;
import de.talnolor.tiles.views.TileMapPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkMapsTest {
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Renders the view at its laid-out size into a fresh ARGB bitmap, so a view still at size zero
	 * cannot be drawn here.
	 */
	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The network maps from the drawer list the maps of the server's index; the chosen one shows the server's tiles. */
	@Test
	public void networkMapsListTheServersMapsAndShowTheChosenOnesTiles() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		JourneyUi.run(3000);
		app.getNavigationHelper().matches("networkmaps");
		View root = app.getWindow().getDecorView();
		// Polls up to 100 times, 100 ms each, until the list shows its first map; the assert below
		// reports a timeout.
		for (int i = 0; i < 100 && JourneyUi.withText(root, "IC 7") == null; i++)
			JourneyUi.run(100);
		assertNotNull(JourneyUi.withText(root, "IC 7"));
		assertNotNull(JourneyUi.withText(root, "Bus 42"));
		View row = JourneyUi.withText(root, "S 3");
		// The text view itself is not clickable, so this climbs to the first clickable ancestor,
		// the list row.
		while (!row.isClickable())
			row = (View) row.getParent();
		row.performClick();
		JourneyUi.run(1000);
		assertTrue(app.getTopFragment(true) instanceof TileMapPanel);
		View map = app.getTopFragment(true).getContentView();
		// The first drawing result is discarded; only the one after two more seconds of running is
		// checked.
		draw(map);
		JourneyUi.run(2000);
		Bitmap shown = draw(map);
		// OR-ing in 0xFF000000 makes the expected colour fully opaque, since getPixel returns ARGB
		// with its alpha.
		assertEquals(0xFF000000 | MapDataServer.TILE_COLOUR, shown.getPixel(shown.getWidth() / 2 + 5, shown.getHeight() / 2 + 5));
	}
}
