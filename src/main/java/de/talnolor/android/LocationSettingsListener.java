package de.talnolor.android;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Attempts to open the location settings on click and finishes the activity.
 */
/* package private */ class LocationSettingsListener implements DialogInterface.OnClickListener {

    final ARActivity activity;

    LocationSettingsListener(ARActivity pParent) { activity = pParent; }

    public void onClick(DialogInterface actDialog, int actWhich) {
        try {
            // When no settings screen exists the failure is ignored; the activity finishes either
            // way, so the user must reopen it after changing settings.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) { }
        activity.finish();
    }
}
