/*
 * Sets the flyout's favourite icon to the "FAV" or "FAV_OFF" bitmap, depending on whether
 * FavoritesScreen lists currentStation as a favourite. StationFlyout.updateFavoriteIcon posts it
 * to the UI thread.
 */
package de.talnolor.framework;

import de.talnolor.main.FavoritesScreen;

class FavoriteIconUpdater implements Runnable {
	final StationFlyout flyout;

	FavoriteIconUpdater(StationFlyout parent){
		flyout = parent;
	}

	@Override
	public void run(){
		boolean fav = FavoritesScreen.isFavoriteStation(flyout.talnolorContext, flyout.currentStation);
		if(fav){
			flyout.favoriteIcon.setImageBitmap(new CachedImage(flyout.talnolorContext, "haf_buttons", "FAV").getBitmap());
		}else{
			flyout.favoriteIcon.setImageBitmap(new CachedImage(flyout.talnolorContext, "haf_buttons", "FAV_OFF").getBitmap());
		}
	}
}
