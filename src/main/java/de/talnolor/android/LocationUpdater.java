package de.talnolor.android;

import android.location.Location;

/**
 * Hands the location to the activity when run.
 */
/* package private */ class LocationUpdater implements Runnable {

    final ARActivity activity;
    final Location location;

    LocationUpdater(ARActivity pParent, Location pLocation) {
        activity = pParent;
        location = pLocation;
    }

    /**
     * Posted as a runnable so that the dialog is shown when it runs, not when it is built.
     */
    public void run() { activity.showLocationDialog(location); }
}
