/*
 * Counterpart of HideTileOverlayTask: on the UI thread it calls b() on the layer stored in
 * tileOverlays for the TileSource, and does nothing if none was inserted.
 */
package de.talnolor.android.livemap3;

import com.google.android.gms.maps.b.z;
import de.talnolor.android.overlay.TileSource;

class ShowTileOverlayTask implements Runnable {

    final MapController caller;
    final TileSource overlay;

    ShowTileOverlayTask(MapController caller, TileSource overlay) {
        this.caller = caller;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        final z layer = caller.tileOverlays.get(overlay);
        if (layer != null) {
            layer.b();
        }
    }
}
