/*
 * Closes the clicked dialog on any button and does not finish or otherwise change the owning
 * activity.
 */
package de.talnolor.android;

import android.content.DialogInterface;

/* package private */ class DismissListener implements DialogInterface.OnClickListener {
    final ARActivity activity;

    DismissListener(ARActivity pParent) { activity = pParent; }

    public void onClick(DialogInterface actDialog, int actWhich) { actDialog.dismiss(); }
}
