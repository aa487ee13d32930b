/*
 * Handles the abort button of the GPS progress dialog. It flags the lookup as finished and
 * retrying, stops the tracker, closes the dialog and navigates back to the requesting screen under
 * its tag.
 */
package de.talnolor.framework;

import android.content.DialogInterface;

class GpsAbortClickListener implements DialogInterface.OnClickListener {
    final GpsLocateRunnable r;
    final GpsLocationListener listener;

    GpsAbortClickListener(GpsLocateRunnable r, GpsLocationListener listener) {
        this.r = r;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.retrying = true;
        listener.finished = true;
        r.locator.stop();
        dialog.dismiss();
        r.context.getTalnolorApp().navigateTo(r.screen, r.screen, r.requestTag, 9);
    }
}
