/*
 * Starts an asynchronous GPS lookup on the UI thread, where resolveCurrentLocation posts it. It
 * records the requesting screen, creates a GpsLocationListener, shows a cancelable progress dialog
 * with an abort button and then asks the tracker for a location. The cancel and abort listeners
 * read its fields back.
 */
package de.talnolor.framework;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.talnolor.main.Location2;
import de.talnolor.main.LocationInfoScreen;
import de.talnolor.main.StationSelectListener;

final class GpsLocateRunnable implements Runnable {
    final TalnolorFragment screen;
    final AppContext context;
    final Location2 startLocation;
    final StationSelectListener listener;
    final int requestId;
    final GpsLocationTracker locator;
    final String requestTag;

    GpsLocateRunnable(TalnolorFragment screen,
                      AppContext context,
                      Location2 startLocation,
                      StationSelectListener listener,
                      int requestId,
                      GpsLocationTracker locator,
                      String requestTag) {
        this.screen = screen;
        this.context = context;
        this.startLocation = startLocation;
        this.listener = listener;
        this.requestId = requestId;
        this.locator = locator;
        this.requestTag = requestTag;
    }

    @Override
    public void run() {
        // Makes the requesting screen the current callback of LocationInfoScreen before any result
        // can arrive.
        LocationInfoScreen.currentCallback = screen;

        GpsLocationListener listener = new GpsLocationListener(context, startLocation, this.listener, requestId, locator, screen, requestTag);

        // The dialog is stored in AppHelper.progressDialog before the request starts, since the
        // listener delivers results only while that field is non-null.
        AppHelper.progressDialog = new ProgressDialog(context.getContext(), 0);
        AppHelper.progressDialog.setTitle(Texts.getText("GPS_POS"));
        AppHelper.progressDialog.setMessage(Texts.getText("GPS_PROC"));
        AppHelper.progressDialog.setCancelable(true);
        AppHelper.progressDialog.setOnCancelListener(new GpsCancelListener(this, listener));
        AppHelper.progressDialog.setIndeterminate(true);
        AppHelper.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, Texts.getText("CMD_ABORT"), new GpsAbortClickListener(this, listener));
        AppHelper.progressDialog.show();

        // These are the same arguments GpsLocationListener.onReset uses to restart the request.
        locator.requestLocation(10000L, 1000, 60000L, listener);
    }
}
