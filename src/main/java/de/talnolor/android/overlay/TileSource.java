package de.talnolor.android.overlay;

import java.net.URL;

/**
 * A layer of map tiles drawn over the live map, each tile addressed by zoom, column and row.
 */
public interface TileSource {

	/**
	 * The order is zoom first, then column and row.
	 */
	URL getTileUrl(int zoom, int x, int y);

	int getTileWidth();

	int getTileHeight();
}
