/*
 * Runs when the GPS progress dialog is cancelled, for example by cancelProgressDialog. It takes
 * the same steps as the abort button: it sets both flags, stops the tracker, dismisses the dialog
 * and navigates back to the requesting screen.
 */
package de.talnolor.framework;

import android.content.DialogInterface;

class GpsCancelListener implements DialogInterface.OnCancelListener {
    final GpsLocateRunnable r;
    final GpsLocationListener listener;

    GpsCancelListener(GpsLocateRunnable r, GpsLocationListener listener) {
        this.r = r;
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.retrying = true;
        listener.finished = true;
        r.locator.stop();
        dialog.dismiss();
        r.context.getTalnolorApp().navigateTo(r.screen, r.screen, r.requestTag, 9);
    }
}
