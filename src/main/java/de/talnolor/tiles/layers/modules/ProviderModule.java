/*
 * Hands the stream from the provider's openTile to decode, which closes it; whether that stream
 * comes from HTTP, an asset or a zip depends on the provider.
 */
package de.talnolor.tiles.layers.modules;

import android.graphics.drawable.Drawable;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.TileListener;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.io.IOException;

/**
 * Loads tiles straight from the provider, wherever it keeps them.
 */
public class ProviderModule extends TileModule {

	public ProviderModule(AppContext context, TileProvider provider, TileListener listener) {
		super(context, provider, listener);
	}

	@Override
	protected Drawable readTile(TileKey tile) throws IOException {
		// An IOException from opening or decoding reaches loadTile, which reports the tile as
		// failed.
		return decode(provider.openTile(tile));
	}
}
