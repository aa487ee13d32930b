package de.talnolor.android;

import android.content.DialogInterface;
import android.location.Location;

/**
 * Hands the location to the activity when the dialog button is clicked.
 */
/* package private */ class LocationDialogListener implements DialogInterface.OnClickListener {

    final ARActivity activity;
    final Location location;

    LocationDialogListener(ARActivity pParent, Location pLocation) {
        activity = pParent;
        location = pLocation;
    }

    /**
     * Starts the location task with the position captured when the dialog was built, not a fresh
     * one.
     */
    public void onClick(DialogInterface actDialog, int actWhich) { activity.startLocationTask(location); }
}
