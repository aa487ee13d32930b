package de.talnolor.framework;

import android.location.LocationManager;

/**
 * Registers the tracker for GPS and network location updates and reports
 * when neither provider is enabled.
 */
class LocationFallback implements Runnable {
    final GpsLocationTracker owner;

    LocationFallback(GpsLocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        boolean gpsEnabled = false;
        // Each provider is tried on its own, so a failure for GPS (e.g. a missing provider) still
        // lets the network provider register.
        try {

            // subscribe for location notifications
            owner.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    owner);
            gpsEnabled = owner.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception e1) {
        }
        boolean networkEnabled = false;
        try {
            owner.locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, owner);
            networkEnabled = owner.locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        // Status 0 and listener value 1 are set only when both providers are off or failed;
        // otherwise the tracker stays as it was.
        if (!gpsEnabled && !networkEnabled) {

            // no location provider is enabled
            owner.status = 0;
            if (owner.listener != null) {
                owner.listener
                        .onSelect(1);
            }
        }
    }

}
