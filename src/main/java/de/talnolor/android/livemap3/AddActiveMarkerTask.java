/*
 * Builds one marker for a pending stop and stores it in the controller's activeMarker field.
 * MapController.updateItem posts it to the UI thread, and RemoveActiveMarkerTask clears the field
 * again.
 */
package de.talnolor.android.livemap3;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.Location2;

class AddActiveMarkerTask implements Runnable {
	private final MapController caller;
	private final Location2 pendingItem;

	AddActiveMarkerTask(MapController caller, Location2 pendingItem) {
		this.caller=caller;
		this.pendingItem=pendingItem;
	}

	@Override
	public void run() {
		// Positions are E6 integers, so 52520000 becomes 52.52. getOriginY supplies the first
		// coordinate and getOriginX the second.
		this.caller.activeMarker=this.caller.mapView.a()
				.a((new com.google.android.gms.maps.b.p()
						.a(new com.google.android.gms.maps.b.k(pendingItem.getOriginY() / 1e6,pendingItem.getOriginX() / 1e6)).a(pendingItem.getName())
						.a(com.google.android.gms.maps.b.b.a(R.drawable.haf_map_marker_active)).a(0.5f,0.5f).a(true)));
		return;
	}
}
