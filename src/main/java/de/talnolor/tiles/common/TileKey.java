package de.talnolor.tiles.common;

/**
 * Identifies one tile of the pyramid by zoom level, column and row. Used as cache key and in the
 * queue of tiles being loaded, so equal tiles must be equal keys.
 */
public class TileKey {

	private final int zoom;
	private final int x;
	private final int y;

	public TileKey(int zoom, int x, int y) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
	}

	public int getZoom() {
		return zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TileKey))
			return false;
		TileKey other = (TileKey) o;
		return zoom == other.zoom && x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		// Mixes all three fields by 31, e.g. zoom 2, x 1, y 3 gives (2*31+1)*31+3 = 1956.
		return (zoom * 31 + x) * 31 + y;
	}

	@Override
	public String toString() {
		// Same zoom/x/y order as the tile paths.
		return zoom + "/" + x + "/" + y;
	}
}
