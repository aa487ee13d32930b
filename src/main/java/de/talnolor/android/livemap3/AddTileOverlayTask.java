/*
 * Runs on the UI thread for MapController.insertLayer. It hands the provider and the position to
 * the map object and records the returned layer in tileOverlays under its TileSource, where the
 * show and hide tasks later look it up.
 */
package de.talnolor.android.livemap3;

import com.google.android.gms.maps.b.aa;
import com.google.android.gms.maps.b.ae;
import com.google.android.gms.maps.b.z;
import de.talnolor.android.overlay.TileSource;

class AddTileOverlayTask implements Runnable {
	private final MapController caller;
	private final TileSource overlay;
	private final ae provider;
	private final int pos;

	AddTileOverlayTask(MapController caller, TileSource overlay, ae provider, int pos) {
		this.caller=caller;
		this.overlay=overlay;
		this.provider=provider;
		this.pos=pos;
	}

	@Override
	public void run() {
		z layer = this.caller.mapView.a().a(new aa().a(this.provider).a(this.pos));
		this.caller.tileOverlays.put(this.overlay, layer);
	}
}
