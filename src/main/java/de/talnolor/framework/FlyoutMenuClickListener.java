/*
 * Handles a choice in the flyout's extra menu. GPS_NEAR pushes a nearby-stations screen for the
 * station, ANAB_TITLE1 opens the departure board without saving the station, and LINFO_NAVIGATION
 * opens a map route to it.
 */
package de.talnolor.framework;

import android.content.DialogInterface;

import de.talnolor.main.Location2;
import de.talnolor.main.NearbyStationsScreen;

class FlyoutMenuClickListener implements DialogInterface.OnClickListener {
	final StationFlyout flyout;
	final String[] items;
	final Location2 station;

	FlyoutMenuClickListener(StationFlyout parent, String[] items, Location2 station){
		flyout = parent;
		this.items = items;
		this.station = station;
	}

	@Override
	public void onClick(DialogInterface dlg, int which){
		// Matching is by text, so items must hold exactly the strings Texts.getText returned when
		// the menu was built; a label that matches none of them does nothing.
		if(items[which].equals(Texts.getText("GPS_NEAR"))){
			NearbyStationsScreen screen = new NearbyStationsScreen(flyout.talnolorContext, station, null);
			flyout.talnolorContext.getTalnolorApp().pushFragment(screen, null, "location", 12);
		}else if(items[which].equals(Texts.getText("ANAB_TITLE1"))){
			flyout.showDepartureBoard(false);
		}else if(items[which].equals(Texts.getText("LINFO_NAVIGATION"))){
			flyout.talnolorContext.getTalnolorApp().openGoogleMapsRoute(null, station, false);
		}
	}
}
