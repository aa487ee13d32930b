/*
 * Applies one camera update on the UI thread, posted by MapController.moveCamera.
 */
package de.talnolor.android.livemap3;

import com.google.android.gms.maps.a_2;

class CameraMoveTask implements Runnable {
	private final MapController caller;
	private final boolean animate;
	private final a_2 update;
	private final com.google.android.gms.maps.c map;

	CameraMoveTask(MapController caller, boolean animate, a_2 update, com.google.android.gms.maps.c map) {
		this.caller=caller;
		this.animate=animate;
		this.update=update;
		this.map=map;
	}

	@Override
	public void run() {
		// Only a non-animated update while isMapReady() is false uses the one-argument call. Every
		// other update is kept in pendingUpdate and passed along with the controller, so the
		// controller's a() callback can clear it.
		if (!this.caller.isMapReady() && !animate)
			map.a(update);
		else {
			this.caller.pendingUpdate = this.update;
			map.a(update,caller);
		}
		
	}
}
