/*
 * Fetches a tile over HTTP from the URL the provider gives and writes the raw bytes to the file
 * FileSystemModule reads, then decodes the bytes already in memory. A null result makes
 * TileModule.loadTile report a failure, so the next module in the chain can try.
 */
package de.talnolor.tiles.layers.modules;

import android.graphics.drawable.Drawable;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.TileListener;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads tiles from the provider's server and keeps a copy on the device for the
 * FileSystemModule.
 */
public class DownloadModule extends TileModule {

	public DownloadModule(AppContext context, TileProvider provider, TileListener listener) {
		super(context, provider, listener);
	}

	@Override
	protected Drawable readTile(TileKey tile) throws IOException {
		String url = provider.getTileUrl(tile);
		// Pyramids that are not online have no URL; null is reported as a missing tile, not as an
		// error.
		if (url == null)
			return null;
		byte[] data = new HttpRequestTask(context).fetch(url);
		if (data == null)
			return null;
		File file = new File(FileSystemModule.tileFolder(context, provider), provider.getTilePath(tile));
		// Creates the zoom and column folders, e.g. tiles/<name>/12/2150 for tile 12/2150/1400.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return decode(new ByteArrayInputStream(data));
	}

	@Override
	public void clearTiles() {
		FileSystemModule.delete(FileSystemModule.tileFolder(context, provider));
	}
}
