/*
 * Reads a tile from the file at tileFolder plus getTilePath, the same place DownloadModule writes
 * to, so a tile fetched once can be shown later without a network. DownloadModule also uses the
 * static tileFolder and delete, so both modules clear the same folder.
 */
package de.talnolor.tiles.layers.modules;

import android.graphics.drawable.Drawable;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.TileListener;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads tiles kept on the device, below the cache folder "tiles/<pyramid name>" (the
 * DownloadModule stores them there).
 */
public class FileSystemModule extends TileModule {

	public FileSystemModule(AppContext context, TileProvider provider, TileListener listener) {
		super(context, provider, listener);
	}

	static File tileFolder(AppContext context, TileProvider provider) {
		return new File(new File(context.getContext().getCacheDir(), "tiles"), provider.getName());
	}

	@Override
	protected Drawable readTile(TileKey tile) throws IOException {
		// A missing file throws, which loadTile turns into a failure report.
		return decode(new FileInputStream(new File(tileFolder(context, provider), provider.getTilePath(tile))));
	}

	@Override
	public void clearTiles() {
		delete(tileFolder(context, provider));
	}

	static void delete(File file) {
		// listFiles returns null for a plain file, which ends the recursion; children are removed
		// first because a folder can only be deleted once it is empty.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
