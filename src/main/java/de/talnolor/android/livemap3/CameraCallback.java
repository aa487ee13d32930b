/*
 * Clears the owning overlay's cameraMoving flag from either callback, so RefreshTask may steer the
 * camera again after updateSelectedMarker's move.
 */
package de.talnolor.android.livemap3;

import com.google.android.gms.maps.h;

class CameraCallback implements h
{
    final TrainOverlay owner;

    CameraCallback(TrainOverlay run)
    {
        owner = run;
    }

    public void a()
    {
        owner.cameraMoving = false;
    }

    public void b()
    {
        owner.cameraMoving = false;
    }
}
