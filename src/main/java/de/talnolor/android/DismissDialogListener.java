/*
 * Closes the clicked dialog on any button and leaves the departure task alone, so no retry is
 * started.
 */
package de.talnolor.android;

import android.content.DialogInterface;

/**
 * Dismisses dialog on click.
 */
/* package private */ class DismissDialogListener implements DialogInterface.OnClickListener {

    final DeparturesLoadTask task;

    DismissDialogListener(DeparturesLoadTask pTask) { task = pTask; }

    public void onClick(DialogInterface actDialog, int actWhich) { actDialog.dismiss(); }
}
