package de.talnolor.android;

import android.content.DialogInterface;

/**
 * Cancels task when dismissing progress dialog.
 */
/* package private */ class CancelTaskListener implements DialogInterface.OnCancelListener {
    final PositionLoadTask task;

    CancelTaskListener(PositionLoadTask pTask) { task = pTask; }

    /**
     * Cancels the activity's station task, not necessarily this listener's own task.
     */
    public void onCancel(DialogInterface actDialog) { task.activity.stationTask.cancel(true); }
}
