/*
 * Collects the named points of every route on the screen into its pending points, skipping any the
 * screen already lists. It then shows every pending point on the map and rebuilds the
 * highlighted-stop list from them. An open stop panel is hidden afterwards.
 */
package de.talnolor.android.livemap2;

import android.graphics.Bitmap;

import de.talnolor.main.Location2;
import de.talnolor.main.TalnolorUtils;

import java.util.Iterator;

class UpdateMarkersTask implements Runnable {
	final LiveMapScreen owner;

	UpdateMarkersTask(LiveMapScreen screen) {
		this.owner = screen;
	}

	public void run() {
		Iterator<CachedImage> it;

		for(Iterator<LiveMapRoute> routeIt = owner.routes.iterator(); routeIt.hasNext();) {
			LiveMapRoute route = routeIt.next();
			owner.mapController.setItemListener(route);

			// benannte stationen der route sammeln
			ItemSnapshot stops[] = route.getStops();
			for(int n = 0; n < stops.length; n++) {
				Location2 loc = stops[n].toItem();

				if(loc.getName() == null || loc.getName().length() <= 0) continue;
				if(owner.getStops().contains(loc)) continue;

				// The last argument is true when the point has no icon of its own.
				owner.pendingPoints.add(new CachedImage(owner, loc, stops[n].icon, stops[n].icon == null));
			}
		}

		owner.highlightedStops.clear();
		for(it = owner.pendingPoints.iterator(); it.hasNext();) {
			CachedImage item = it.next();
			// Entries flagged loaded get the shared station icon and are highlighted; others use
			// their own bitmap, or a generated station image when that is null.
			Bitmap bitmap = item.loaded ? LiveMapScreen.stationIcon : item.bitmap;
			if(bitmap == null) bitmap = TalnolorUtils.stationImage(owner.talnolorContext, item.item).getBitmap();
			owner.mapController.showItemImage(item.item, bitmap, item.loaded);
			if(item.loaded) owner.highlightedStops.addElement(item.item);
		}
		if(owner.stopPanel.isShown()) {
			owner.stopPanel.onHide();
			owner.stopPanel.setShown(false);
		}
	}
}
