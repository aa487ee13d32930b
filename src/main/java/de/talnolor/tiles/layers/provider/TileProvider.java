package de.talnolor.tiles.layers.provider;

import de.talnolor.tiles.common.TileKey;

import java.io.IOException;
import java.io.InputStream;

/**
 * Describes a tile pyramid: its zoom range, its tile size and where its tiles are found. Tiles
 * lie under "zoom/x/y.png" below the pyramid's root.
 */
public abstract class TileProvider {

	private final int minZoom;
	private final int maxZoom;
	private final int tileSize;

	protected TileProvider(int minZoom, int maxZoom, int tileSize) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.tileSize = tileSize;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Returns the path of a tile below the pyramid's root.
	 */
	public String getTilePath(TileKey tile) {
		// e.g. zoom 3, column 4, row 2 gives "3/4/2.png"; modules and servers use this layout.
		return tile.getZoom() + "/" + tile.getX() + "/" + tile.getY() + ".png";
	}

	/**
	 * Returns the name of the pyramid, used for its files on the device.
	 */
	public abstract String getName();

	/**
	 * Returns the URL of a tile on its server, or null when the pyramid is not online.
	 */
	public abstract String getTileUrl(TileKey tile);

	/**
	 * Opens the image data of a tile.
	 */
	public abstract InputStream openTile(TileKey tile) throws IOException;
}
