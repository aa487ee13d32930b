package de.talnolor.tiles.layers.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.TileListener;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * One source of tiles in the fallback chain of a CompositeTileLayer. loadTile runs on the loader
 * thread and reports to the listener: the tile, or the failure so the next module can try.
 */
public abstract class TileModule {

	protected final AppContext context;
	protected final TileListener listener;
	/**
	 * Not final, as setProvider swaps it while the module stays in the chain.
	 */
	protected TileProvider provider;
	private boolean active = true;

	protected TileModule(AppContext context, TileProvider provider, TileListener listener) {
		this.context = context;
		this.provider = provider;
		this.listener = listener;
	}

	public void loadTile(TileKey tile) {
		Drawable drw = null;
		// Inactive modules and zooms outside the provider's range skip reading and report failure
		// at once.
		if (active && tile.getZoom() >= getMinZoom() && tile.getZoom() <= getMaxZoom()) {
			try {
				drw = readTile(tile);
			} catch (IOException | RuntimeException e) {
				drw = null;
			}
		}
		if (drw != null)
			listener.onTileLoaded(tile, drw);
		else
			listener.onTileFailed(tile, this);
	}

	/**
	 * Reads one tile; null or an exception when this module does not have it.
	 */
	protected abstract Drawable readTile(TileKey tile) throws IOException;

	protected Drawable decode(InputStream in) throws IOException {
		try {
			// decodeStream gives null for data that is no image; that too counts as no tile.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(context.getContext().getResources(), bitmap);
		} finally {
			// Closes the stream in every case, also the zip entry streams.
			in.close();
		}
	}

	/**
	 * Deletes the tiles this module keeps.
	 */
	public void clearTiles() {
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getMinZoom() {
		return provider.getMinZoom();
	}

	public int getMaxZoom() {
		return provider.getMaxZoom();
	}

	public void setProvider(TileProvider provider) {
		this.provider = provider;
	}
}
