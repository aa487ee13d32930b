package de.talnolor.tiles.layers.cache;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.talnolor.tiles.common.TileKey;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache of tile drawables, least recently used first out. It is bounded by the number
 * of tiles and by the memory their bitmaps take. Loader threads and the UI thread share it.
 */
public class TileCache {

	/**
	 * Access order: every get moves the tile to the end, so iteration starts at the least recently
	 * used.
	 */
	private final LinkedHashMap<TileKey, Drawable> tiles = new LinkedHashMap<>(64, 0.75f, true);
	private int capacity = 64;
	private int limit = 16 * 1024 * 1024;
	private int used;

	public synchronized Drawable getTile(TileKey tile) {
		return tiles.get(tile);
	}

	public synchronized void put(TileKey tile, Drawable drw) {
		// Replacing a tile takes back the old bitmap's bytes, so used stays the sum over all
		// entries.
		Drawable old = tiles.put(tile, drw);
		if (old != null)
			used -= sizeOf(old);
		used += sizeOf(drw);
		trim();
	}

	public synchronized void clear() {
		tiles.clear();
		used = 0;
	}

	/**
	 * @param capacity the number of tiles kept
	 */
	public synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
		trim();
	}

	/**
	 * @param maxMemory the bytes the cached bitmaps may take
	 */
	public synchronized void setLimit(int maxMemory) {
		this.limit = maxMemory;
		trim();
	}

	private void trim() {
		Iterator<Map.Entry<TileKey, Drawable>> it = tiles.entrySet().iterator();
		// Evicts oldest first until both bounds hold; one tile larger than limit is evicted as
		// well.
		while ((tiles.size() > capacity || used > limit) && it.hasNext()) {
			used -= sizeOf(it.next().getValue());
			it.remove();
		}
	}

	private static int sizeOf(Drawable drw) {
		if (drw instanceof BitmapDrawable && ((BitmapDrawable) drw).getBitmap() != null)
			return ((BitmapDrawable) drw).getBitmap().getByteCount();
		// Drawables without a bitmap count as zero bytes and are bounded only by capacity.
		return 0;
	}
}
