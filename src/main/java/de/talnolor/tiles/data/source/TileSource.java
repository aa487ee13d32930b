/*
 * Gives a TileProvider its tiles from one of two places, chosen by the constructor used: the first
 * sets baseUrl and reads tiles over HTTP, the second sets the app context and reads them from the
 * app's assets. getTileUrl and openTile both build on getTilePath, so the same zoom/x/y.png path
 * is used online, in an asset folder and inside an asset zip.
 */
package de.talnolor.tiles.data.source;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A tile pyramid either online, below baseUrl/fileName, or in the app's assets, in the folder
 * fileName or in the zip archive fileName.
 */
public class TileSource extends TileProvider {

	private final String fileName;
	private final String baseUrl;
	private final AppContext context;

	public TileSource(int minZoom, int maxZoom, int tileSize, String fileName, String baseUrl) {
		super(minZoom, maxZoom, tileSize);
		this.fileName = fileName;
		this.baseUrl = baseUrl;
		this.context = null;
	}

	public TileSource(AppContext context, int minZoom, int maxZoom, int tileSize, String fileName) {
		super(minZoom, maxZoom, tileSize);
		this.fileName = fileName;
		this.baseUrl = null;
		this.context = context;
	}

	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public String getTileUrl(TileKey tile) {
		if (baseUrl == null)
			return null;
		return baseUrl + "/" + fileName + "/" + getTilePath(tile);
	}

	@Override
	public InputStream openTile(TileKey tile) throws IOException {
		// A non-null baseUrl means the online constructor was used; context is null in that case,
		// so the asset branches below must not be reached then.
		if (baseUrl != null)
			return new URL(getTileUrl(tile)).openStream();
		if (!fileName.endsWith(".zip"))
			return context.getContext().getAssets().open(fileName + "/" + getTilePath(tile));
		// The archive is scanned entry by entry; on a match the zip stream itself is returned, so
		// reading it yields only that entry's data, and the caller must close it.
		ZipInputStream zip = new ZipInputStream(context.getContext().getAssets().open(fileName));
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.getName().equals(getTilePath(tile)))
				return zip;
		}
		// Reached only when no entry matched, so nothing else will close the stream.
		zip.close();
		throw new IOException("no tile " + tile + " in " + fileName);
	}
}
