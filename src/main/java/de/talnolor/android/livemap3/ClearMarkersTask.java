package de.talnolor.android.livemap3;

/**
 * this class is used to clear up markers
 */
class ClearMarkersTask implements Runnable {
	private final MapController caller;

	ClearMarkersTask(MapController caller) {
		this.caller=caller;
	}

	@Override
	public void run() {
		// Runs on the UI thread, because the markers may be touched only there.
		this.caller.clearMarkersAndPolylines();
	}
}
