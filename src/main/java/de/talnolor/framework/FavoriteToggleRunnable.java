/*
 * Toggles the given station's favourite status: it removes the station if FavoritesScreen already
 * lists it and adds it otherwise, then swaps the flyout's icon to match. The map screen is
 * invalidated last so it redraws with the new state. StationFlyout posts this for action 3.
 */
package de.talnolor.framework;

import de.talnolor.main.FavoritesScreen;
import de.talnolor.main.Location2;

class FavoriteToggleRunnable implements Runnable {
	final StationFlyout flyout;
	final Location2 station;

	FavoriteToggleRunnable(StationFlyout parent, Location2 station){
		flyout = parent;
		this.station= station;
	}

	@Override
	public void run(){
		boolean fav = FavoritesScreen.isFavoriteStation(flyout.talnolorContext, station);
		if(fav){
			FavoritesScreen.removeFavoriteStation(flyout.talnolorContext, station);
			flyout.favoriteIcon.setImageBitmap(new CachedImage(flyout.talnolorContext, "haf_buttons", "FAV_OFF").getBitmap());
		}else{
			FavoritesScreen.addFavoriteStation(flyout.talnolorContext, station);
			flyout.favoriteIcon.setImageBitmap(new CachedImage(flyout.talnolorContext, "haf_buttons", "FAV").getBitmap());
		}
		flyout.requester.invalidateView();
	}
}
