/*
 * Provider created by MapController.insertLayer with the TileSource's tile width and height. Each
 * b(x, y, z) call is answered by getTileUrl, with the arguments reordered to z, x, y.
 */
package de.talnolor.android.livemap3;

import com.google.android.gms.maps.b.af;
import de.talnolor.android.overlay.TileSource;

import java.net.URL;

class TalnolorTileProvider extends af {

    final TileSource tileSource;
    final MapController caller;

    TalnolorTileProvider(MapController caller, int width, int height, TileSource url) {
        super(width, height);
        this.caller = caller;
        this.tileSource = url;
    }

    @Override
    public URL b(int x, int y, int z) {
        return this.tileSource.getTileUrl(z, x, y);
    }
}
