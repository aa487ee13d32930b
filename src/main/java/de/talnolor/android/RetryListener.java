package de.talnolor.android;

import android.content.DialogInterface;

/**
 * Attempts to retry loading departures on click.
 */
/* package private */ class RetryListener implements DialogInterface.OnClickListener {

    final DeparturesLoadTask task;

    RetryListener(DeparturesLoadTask pTask) { task = pTask; }

    /**
     * Retry starts a new task through the activity, because a finished AsyncTask cannot run again.
     */
    public void onClick(DialogInterface actDialog, int actWhich) { task.activity.startDepartureTask(task.item); }
}
