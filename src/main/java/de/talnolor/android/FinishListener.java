/*
 * Ends the owning activity when any dialog button is clicked; the button index is ignored.
 */
package de.talnolor.android;

import android.content.DialogInterface;

/* package private */ class FinishListener implements DialogInterface.OnClickListener {
    final ARActivity activity;

    FinishListener(ARActivity pParent) { activity = pParent; }

    public void onClick(DialogInterface actDialog, int actWhich) { activity.finish(); }
}
