/*
 * Finishes the owning activity when the dialog it is registered on is cancelled instead of
 * answered.
 */
package de.talnolor.android;

import android.content.DialogInterface;

/* package private */ class CancelFinishListener implements DialogInterface.OnCancelListener {
    final ARActivity activity;

    CancelFinishListener(ARActivity pParent) { activity = pParent; }

    public void onCancel(DialogInterface actDialog) { activity.finish(); }
}
