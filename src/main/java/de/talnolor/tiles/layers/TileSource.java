/*
 * Tile sources a composite layer can activate; copyValues returns a cloned array.
 */
package de.talnolor.tiles.layers;

public enum TileSource {
    FILESYSTEM, DOWNLOAD, ZIPFILE;

    public static TileSource[] copyValues() {
        TileSource moduleArray[] = TileSource.values();

        return moduleArray.clone();
    }
}
