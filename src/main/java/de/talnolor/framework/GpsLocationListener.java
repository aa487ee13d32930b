/*
 * Receives the tracker's callbacks for one GPS lookup and turns them into a result for the
 * StationSelectListener. onDragEnd keeps the fix with the lowest accuracy value seen so far.
 * onDragMove accepts the given fix or that best one, retries once with wider settings, and
 * otherwise shows a failure message. onDragStart builds the type-2 location and delivers it.
 * finished stops onReset from requesting again, retrying marks the second attempt, and the abort
 * and cancel listeners set both flags from outside.
 */
package de.talnolor.framework;

import android.util.Log;

import de.talnolor.main.Location2;
import de.talnolor.main.MapInteractionListener;
import de.talnolor.main.LocationInfoScreen;
import de.talnolor.main.StationSelectListener;

public class GpsLocationListener implements MapInteractionListener {

    public boolean retrying;
    public boolean finished;

    private int lastX;
    private int lastY;
    /**
     * Starts at positive infinity so that the first finite accuracy value is stored.
     */
    private float lastAccuracy;

    private Location2 startLocation;
    private StationSelectListener resultHandler;
    private int requestId;
    private GpsLocationTracker locator;
    TalnolorFragment screen;
    String requestTag;

    AppContext context;

    public GpsLocationListener(AppContext context, Location2 startLocation, StationSelectListener resultHandler, int requestId, GpsLocationTracker locator, TalnolorFragment screen, String requestTag) {
        this.retrying = false;
        this.finished = false;
        this.lastX = 0;
        this.lastY = 0;
        this.lastAccuracy = Float.POSITIVE_INFINITY;
        this.context = context;
        this.startLocation = startLocation;
        this.resultHandler = resultHandler;
        this.requestId = requestId;
        this.locator = locator;
        this.screen = screen;
        this.requestTag = requestTag;
    }

    /**
     * Treats x as latitude and y as longitude in millionths of a degree: the geocoder gets (x, y),
     * while the serialized form and the origin take X=y and Y=x. The result is delivered only
     * while AppHelper.progressDialog is set, and the tracker is stopped either way.
     */
    @Override
    public void onDragStart(int x, int y, float accuracy) {
        finished = true;
        if (AppHelper.progressDialog != null) {
            // set result
            String cur = AppHelper.reverseGeocodeLocation(context, x, y);

            Location2 newCurrentLocation = new Location2(cur, "A=2@O=" + cur + "@X=" + y + "@Y=" + x);

            // Koordinaten setzen
            newCurrentLocation.setOriginX(y);
            newCurrentLocation.setOriginY(x);
            // Typ setzen
            newCurrentLocation.setType(2);
            newCurrentLocation.setActive(true);
            newCurrentLocation.setModified(true);
            newCurrentLocation.setProvider(startLocation.getProvider(), -1, -1);

            LocationInfoScreen.currentLocation = newCurrentLocation;

            AppHelper.progressDialog.dismiss();
            resultHandler.onStationSelected(newCurrentLocation, requestId);
        }
        locator.stop();
    }

    /**
     * A (0, 0) fix falls back to the best stored one. With neither, the first time triggers one
     * more request with 20000, Integer.MAX_VALUE and 60000, and the second time shows the
     * GPS-not-possible message that GpsFallbackCallback follows.
     */
    @Override
    public void onDragMove(int x, int y, float accuracy) {
        finished = true;
        if (AppHelper.progressDialog != null) {
            if (x != 0 || y != 0) {
                onDragStart(x, y, accuracy);
            } else if (lastX != 0 || lastY != 0) {
                onDragStart(lastX, lastY, lastAccuracy);
            } else {
                if (retrying) {
                    AppHelper.progressDialog.dismiss();
                    MessageDialog megDialog = new MessageDialog(context, Texts.getText("LOCATING_UNKNOWN"), Texts.getText("GPS_NOT_POSSIBLE"), new GpsFallbackCallback(this), 0);
                    context.getTalnolorApp().dispatchAction(megDialog);
                } else {
                    retrying = true;
                    locator.requestLocation(20000L, Integer.MAX_VALUE, 60000L, this);
                }
            }
        }
    }

    /**
     * During the retry the first fix is accepted at once; before that, only a fix with an equal or
     * lower accuracy value replaces the stored one.
     */
    @Override
    public void onDragEnd(int x, int y, float accuracy) {
        if (retrying) {
            onDragStart(x, y, accuracy);
        } else if (accuracy <= lastAccuracy) {
            lastX = x;
            lastY = y;
            lastAccuracy = accuracy;
        }
    }

    /**
     * Asks whether to open the location settings, and LocationSettingsCallback handles the answer.
     * AppHelper.progressDialog must be set when this runs, as it is dismissed without a check.
     */
    @Override
    public void onSelect(int x) {
        finished = true;
        Log.e("FEHLER", "keine ortung!");
        AppHelper.progressDialog.dismiss();

        ConfirmScreen megDialog = new ConfirmScreen(context, new LocationSettingsCallback(this), Texts.getText("LOCATING_UNKNOWN"), Texts.getText("GPS_EINST_SET"), 0, Texts.getText("CMD_YES"), Texts.getText("CMD_NO"));
        context.getTalnolorApp().dispatchAction(megDialog);
    }

    /**
     * Restarts the request with the initial arguments unless the lookup has finished.
     */
    @Override
    public void onReset() {
        if (!finished) {
            locator.requestLocation(10000L, 1000, 60000L, this);
        }
    }
}
