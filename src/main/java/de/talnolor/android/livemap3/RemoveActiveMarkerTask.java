/*
 * Calls a() on the controller's activeMarker and nulls the field, which lets updateItem post a new
 * one.
 */
package de.talnolor.android.livemap3;

class RemoveActiveMarkerTask implements Runnable {

    final MapController caller;

    RemoveActiveMarkerTask(MapController caller) {
        this.caller = caller;
    }

    @Override
    public void run() {
        caller.activeMarker.a();
        caller.activeMarker = null;
    }
}
