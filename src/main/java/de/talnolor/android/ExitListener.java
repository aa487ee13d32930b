/*
 * Finishes the owning activity when any button of the dialog it is attached to is clicked.
 */
package de.talnolor.android;

import android.content.DialogInterface;

/* package private */ class ExitListener implements DialogInterface.OnClickListener {
    final ARActivity activity;

    ExitListener(ARActivity pParent) { activity = pParent; }

    public void onClick(DialogInterface actDialog, int actWhich) {
        activity.finish();
    }
}
