package de.talnolor.tiles.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.View;

import de.talnolor.main.TalnolorApp;
import de.talnolor.tiles.geo.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileProjectionTest {

	/** The tile a place falls on is the Mercator tile of the place (z/x/y as the tile servers count). */
	@Test
	public void placesFallOnTheirMercatorTiles() {
		TileProjection projection = new MapView(Robolectric.buildActivity(TalnolorApp.class).get()).getProjection();
		// Berlin: x = (lon + 180) / 360 * 2^z, y = (1 - ln(tan + sec) / pi) / 2 * 2^z
		int[][] tiles = { { 0, 0, 0 }, { 5, 17, 10 }, { 10, 550, 335 } };
		for (int[] tile : tiles) {
			Point p = projection.toMapPixels(new GeoPoint(52.52, 13.405), null, tile[0]);
			// toMapPixels counts from the map's middle; adding half the map size gives pixels from
			// the top-left, 256 to a tile. Zoom 5: (13.405 + 180) / 360 × 32 = 17.19, tile 17.
			int half = projection.mapSize(tile[0]) / 2;
			assertEquals("x at zoom " + tile[0], tile[1], (p.x + half) / 256);
			assertEquals("y at zoom " + tile[0], tile[2], (p.y + half) / 256);
		}
	}

	/** A centred place is in the middle of the view, a place to its north-east up and right of it, and pixels map back to places. */
	@Test
	public void viewPixelsAndPlacesMapBothWays() {
		MapView view = new MapView(Robolectric.buildActivity(TalnolorApp.class).get());
		view.measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 512, 512);
		view.setMinZoomLevel(10);
		GeoPoint centre = new GeoPoint(52.52, 13.405);
		view.getController().setCenter(centre);
		TileProjection projection = view.getProjection();

		Point middle = projection.toPixels(centre, null);
		// One pixel of slack for rounding.
		assertEquals(256, middle.x, 1);
		assertEquals(256, middle.y, 1);
		// at zoom 10 a degree of longitude is 256 * 1024 / 360 = 728 pixels
		Point northEast = projection.toPixels(new GeoPoint(52.53, 13.415), null);
		// 0.01° of longitude is 7.28 pixels; 0.01° of latitude stretches by 1 / cos 52.52° to
		// about 12, upwards as north is up.
		assertEquals(256 + 7, northEast.x, 1);
		assertEquals(256 - 12, northEast.y, 1);
		GeoPoint back = projection.fromPixels(northEast.x, northEast.y);
		// One pixel is about 1/728 = 0.0014°, so 0.002 allows for the pixel rounding.
		assertEquals(52.53, back.getLatitudeE6() / 1e6, 0.002);
		assertEquals(13.415, back.getLongitudeE6() / 1e6, 0.002);
	}
}
