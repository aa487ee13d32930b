package de.talnolor.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.framework.Texts;

/**
 * Async task for loading the stations and indicating an progress dialog.
 */
/* package private */ class PositionLoadTask extends AsyncTask<Void, Void, Void> {

    final ARActivity activity;
    private ProgressDialog progressDialog;

    public PositionLoadTask(ARActivity pParent) { activity = pParent; }

    /**
     * Creates an progressbar dialog on start of position loading.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(Texts.getText("AR_PROGRESS_POSITION"));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new CancelTaskListener(this));
        progressDialog.show();
    }

    /**
     * Performs the task of initiating the stations list.
     *
     * @param params not used.
     * @return always null.
     */
    protected Void doInBackground(Void... params) {
        // Cleared before arranging so other code sees the stations as not yet arranged.
        activity.stationsArranged = false;
        activity.arrangeStations(activity.currentLocation, this);
        return null;
    }

    /**
     * Executes post execution steps.
     *
     * @param params not used.
     */
    protected void onPostExecute(Void params) { dismissProgress(params); }

    /**
     * Dismisses the progress dialog after loading has finished.
     * 
     * @param result not used.
     */
    protected void dismissProgress(Void result) { if (progressDialog != null) progressDialog.dismiss(); }

    /**
     * Finishes the activity if load was cancelled.
     */
    protected void onCancelled() {
        super.onCancelled();
        // Cancelling leaves no station data, so the whole activity closes.
        activity.finish();
    }
}
