package de.talnolor.tiles.layers;

import android.graphics.drawable.Drawable;

import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.modules.TileModule;

/**
 * Klassen, die dieses Interface implementieren, werden bei erfolgreichem bzw.
 * fehlgeschlagenem Loading eines Tiles informiert.
 */
public interface TileListener {
    /**
     * Wird aufgerufen, wenn ein Tile geladen wurde.
     */
    void onTileLoaded(TileKey tile, Drawable drw);

    /**
     * Wird aufgerufen, wenn das Laden eines Tiles in einem TileModule
     * fehlgeschlagen ist.
     *
     * @param tile TileKey
     * @param err  das TileModule, in dem das Laden fehlgeschlagen ist
     */
    void onTileFailed(TileKey tile,
                                  TileModule err);
}
