package de.talnolor.tiles.layers.modules;

import android.graphics.drawable.Drawable;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.TileListener;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads tiles out of the zip archive named like the pyramid in the app's files folder. The
 * constructor fails when there is no such archive.
 */
public class ZipModule extends TileModule {

	private ZipFile zip;

	public ZipModule(AppContext context, TileProvider provider, TileListener listener) throws IOException {
		super(context, provider, listener);
		open();
	}

	private void open() throws IOException {
		// Named like the pyramid, in the files folder rather than the cache folder.
		zip = new ZipFile(new File(context.getContext().getFilesDir(), provider.getName()));
	}

	@Override
	protected synchronized Drawable readTile(TileKey tile) throws IOException {
		ZipEntry entry = zip.getEntry(provider.getTilePath(tile));
		return entry == null ? null : decode(zip.getInputStream(entry));
	}

	@Override
	public synchronized void setProvider(TileProvider provider) {
		super.setProvider(provider);
		try {
			if (zip != null)
				zip.close();
			open();
		} catch (IOException e) {
			// With no archive, readTile throws and every tile is reported as failed.
			zip = null;
		}
	}
}
