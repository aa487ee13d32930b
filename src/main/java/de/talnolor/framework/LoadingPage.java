/*
 * Map page that starts at the device's last known position. It falls back to the configured
 * default area when no position is known, and after showing content with the overlay hidden it
 * posts the position stop for removal.
 */
package de.talnolor.framework;

import de.talnolor.main.Location2;

public class LoadingPage extends BasePage {
  Location2 request = new Location2();
  protected LoadingPage(AppContext ap, TalnolorFragment notify) {
    super(ap, notify);
    request.setType(98);
    GpsLocationTracker gps = GpsLocationTracker.getInstance(ap);
    // The last known fix must be requested before the coordinates are read.
    gps.requestLastKnown();
    request.setOriginX(gps.getLongitudeE6());
    request.setOriginY(gps.getLatitudeE6());
    // A zero in either coordinate counts as no fix.
    if (request.getOriginX() != 0 && request.getOriginY()!=0) {
       this.addStop(request);
    }
    else {
      applyLocation(null, 0);
    }
  }
  @Override
  public void onShowContent() {
    super.onShowContent();
    if (!getOverlayScreen().isContentShown()) {
      talnolorContext.getTalnolorApp().runOnUiThread(new LoadingPageRunnable(this));
    }
  }
}
