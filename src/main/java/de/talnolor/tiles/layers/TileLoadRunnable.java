/*
 * Loads one tile on its own thread by registering its key in the layer's pendingTiles and handing
 * it to the first module, unless the key is already pending.
 */
package de.talnolor.tiles.layers;

import de.talnolor.tiles.common.TileKey;

class TileLoadRunnable implements Runnable {
    final CompositeTileLayer layer;
    final TileKey tile;

    TileLoadRunnable(CompositeTileLayer layer, TileKey tile) {
        this.layer = layer;
        this.tile = tile;
    }

    @Override
    public void run() {
        boolean pending;
        synchronized (layer.pendingTiles) {
            pending = layer.pendingTiles.contains(tile);
        }
        if (!pending) {
            // Checked again because another thread can add the key between the two synchronized
            // blocks.
            synchronized (layer.pendingTiles) {
                if (!layer.pendingTiles.contains(tile))
                    layer.pendingTiles.add(tile);
                else
                    return;
            }
            // loading starts with the first module; failures are passed on
            // to the next one
            if (!layer.layers.isEmpty())
                layer.layers.get(0).loadTile(tile);
        }
    }

}
