/*
 * Handles the answer to the location-settings question. It always navigates back to the requesting
 * screen and, on yes, opens the system location source settings, ignoring any error from starting
 * that activity.
 */
package de.talnolor.framework;

import android.content.Intent;

import de.talnolor.main.FlagChangeListener;

class LocationSettingsCallback implements FlagChangeListener {
    final GpsLocationListener owner;

    LocationSettingsCallback(GpsLocationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onToggle(boolean chosen, int id) {
        owner.context.getTalnolorApp().navigateTo(owner.screen, owner.screen, owner.requestTag, 9);

        if (chosen) {
            // Setup Intent
            final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            // Start Activity
            try {
                owner.context.getTalnolorApp().startActivity(intent);
            } catch (final Exception e) {
            }
        }
    }
}
