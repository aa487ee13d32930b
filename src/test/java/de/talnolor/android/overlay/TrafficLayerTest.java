/*
 * Checks that TrafficLayer builds a tile URL ending in /traffic/tile.png whose bbox parameter
 * holds the Web Mercator bounds of the requested tile. The layer configuration's current group is
 * set to 0 first and reset to -1 in finally, so the setting does not carry into later tests.
 */
package de.talnolor.android.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.android.detail.LocationLayerConfig;
import de.talnolor.main.TalnolorApp;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficLayerTest {

	/** A traffic tile is asked by the Web Mercator bounds (metres) of the z/x/y tile the map wants. */
	@Test
	public void trafficTilesAskTheMercatorBoundsOfTheTile() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).get();
		// The configuration is fetched per app through getInstance, so this group is reset in the
		// finally block.
		LocationLayerConfig.getInstance(app).setCurrentGroup(0);
		try {
			URL url = new TrafficLayer(null, app, null).getTileUrl(10, 550, 335);
			assertTrue(url.getPath().endsWith("/traffic/tile.png"));
			// Keeps only the bbox value. The order after the split is minX, minY, maxX, maxY.
			String bbox = url.getQuery().replaceAll(".*bbox=([^&]*).*", "$1");
			String[] b = bbox.split(",");
			// At zoom 10 each axis has 1024 tiles, so size is 40075016.68 / 1024 ≈ 39135.76 m per
			// tile.
			double half = 20037508.34, size = 2 * half / 1024;
			// For x = 550: -20037508.34 + 550 × 39135.76 ≈ 1487159. The tolerance of 1 allows for
			// rounding in the URL.
			assertEquals(-half + 550 * size, Double.parseDouble(b[0]), 1);
			// Rows count down from the top edge, so the bottom of row 335 is the top of row 336.
			assertEquals(half - 336 * size, Double.parseDouble(b[1]), 1);
			assertEquals(-half + 551 * size, Double.parseDouble(b[2]), 1);
			assertEquals(half - 335 * size, Double.parseDouble(b[3]), 1);
		} finally {
			LocationLayerConfig.getInstance(app).setCurrentGroup(-1);
		}
	}
}
