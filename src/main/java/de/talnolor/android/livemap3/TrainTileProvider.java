package de.talnolor.android.livemap3;

import com.google.android.gms.maps.b.ae;
import com.google.android.gms.maps.b.af;

import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.framework.AppContext;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles of the rail network drawn under the trains, from the URL template URL_LIVEMAP_OVERLAY
 * (%(x), %(y), %(z)), while the network overlay is chosen on the live map's filter page. Screens
 * of 320 dpi or more get 512 pixel tiles.
 */
class TrainTileProvider extends af {

	final AppContext context;

	private TrainTileProvider(AppContext context, int size) {
		super(size, size);
		this.context = context;
	}

	static ae create(int densityDpi, AppContext context) {
		// Example: 320 dpi gives 512 by 512 tiles, and 240 dpi gives 256 by 256.
		return new TrainTileProvider(context, densityDpi >= 320 ? 512 : 256);
	}

	@Override
	public URL b(int x, int y, int zoom) {
		String template = context.getController().getConfig("URL_LIVEMAP_OVERLAY");
		// Without a template, or with the network overlay off, no URL is given.
		if (template == null || !TrainProvider.getInstance(context).isNetOverlay())
			return null;
		try {
			// Every occurrence is replaced. Example: x 3, y 5, zoom 4 turn "%(z)/%(x)/%(y)" into
			// "4/3/5".
			return new URL(template.replace("%(x)", "" + x).replace("%(y)", "" + y).replace("%(z)", "" + zoom));
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
