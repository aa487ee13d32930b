package de.talnolor.android;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;

import de.talnolor.framework.Texts;
import de.talnolor.main.JourneySections;

import java.util.ArrayList;

/**
 * Async task for loading departures and showing progressbar in stations view.
 */
/* package private */ class DeparturesLoadTask extends AsyncTask<Void, Void, Boolean> {
    private DepartureLoader loader;
    private ArrayList<JourneySections> results;

    final ARActivity activity;
    StationItem item;

    public DeparturesLoadTask(ARActivity pParent, StationItem pItem) {
        activity = pParent;
        item = pItem;
    }

    /**
     * Changes visibility of departure list and indicates the progress bar when starting departure load.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        activity.departureList.setVisibility(View.GONE);
        activity.departuresProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Performs the departure loading task.
     *
     * @param params not used.
     * @return result of the task.
     */
    protected Boolean doInBackground(Void... params) {
        results = new ArrayList<JourneySections>();
        loader = new DepartureLoader(activity);
        // Runs off the UI thread; loadDepartures fills results.
        return loader.loadDepartures(results, item);
    }

    /**
     * When cancelled, also cancel the internal loader.
     */
    protected void onCancelled() {
        super.onCancelled();
        // The loader is null when cancelled before doInBackground ran.
        if (loader != null) loader.cancel();
    }

    /**
     * Acts on the load result by indicating error dialog or to complete the departures list by new found results.
     *
     * @param pSuccess false when failed, otherwise true.
     */
    protected void showResult(Boolean pSuccess) {
        // A cancelled task leaves the progress bar untouched.
        if (!isCancelled()) {
            activity.departuresProgress.setVisibility(View.GONE);
            if (!pSuccess) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(Texts.getText("AR_ERROR"))
                    .setMessage(Texts.getText("AR_ERROR_DEPARTURES"))
                    .setPositiveButton(Texts.getText("AR_RETRY"), new RetryListener(this))
                    .setNegativeButton(Texts.getText("AR_CANCEL"), new DismissDialogListener(this))
                    .create();
                dialog.show();
            } else {
                item.setDepartures(results);
                // Reselects only if the loaded station is still the selection, keeping its
                // expanded state.
                if ((activity.selectedStation != null) && (activity.selectedStation.getJourney().getNumericId() == item.getJourney().getNumericId())) {
                    activity.selectStation(item, activity.selectionExpanded);
                }
            }
        }
    }

    /**
     * Passes the result to {@link #showResult(Boolean)}.
     *
     * @param params result of the task.
     */
    protected void onPostExecute(Boolean params) {
        showResult(params);
    }

}
