/*
 * Fetches an image from a URL on a thread the constructor starts, and draws it stretched over the
 * whole map; draw records the map view that the thread later asks to redraw, and draws nothing
 * until a bitmap exists.
 */
package de.talnolor.tiles.views.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import de.talnolor.tiles.views.MapView;

import java.io.InputStream;
import java.net.URL;

/**
 * An image loaded from a URL and drawn over the whole map.
 */
public class UrlOverlay extends Overlay implements Runnable {

	private final String url;
	private volatile Bitmap image;
	private MapView mapView;

	public UrlOverlay(String overlayURL) {
		this.url = overlayURL;
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			InputStream in = new URL(url).openStream();
			try {
				image = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			image = null;
		}
		// If draw has not run yet, no redraw is asked for, and the image first shows at the next
		// draw.
		if (mapView != null)
			mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		this.mapView = mapView;
		if (image == null)
			return;
		// With a map size of 512 at this zoom, half is 256, so the bitmap fills the square from
		// -256 to 256 on each axis.
		int half = mapView.getProjection().mapSize(mapView.getZoomLevel()) / 2;
		canvas.drawBitmap(image, null, new Rect(-half, -half, half, half), null);
	}
}
