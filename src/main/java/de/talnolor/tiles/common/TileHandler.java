package de.talnolor.tiles.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Receives the tile layer's messages on the UI thread: 0 = a visible tile was loaded, so the view
 * is redrawn; 1 = no module could load a tile; 2 = the tile belongs to another zoom level or lies
 * outside the visible range. Only 0 changes what is shown.
 */
public class TileHandler extends Handler {

	private final View view;

	public TileHandler(View view) {
		// Bound to the main looper so handleMessage runs on the UI thread, whichever thread sends.
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0)
			view.postInvalidate();
	}
}
