/*
 * Keeps the map fragment in step with changes into and out of the live map states "livemap" and
 * "trainsearch_livemap". It does nothing while the activity has no map fragment.
 */
package de.talnolor.framework;

class LiveMapListener implements StateChangeListener {

	final ProgressHideTask parent;

	LiveMapListener(ProgressHideTask parent) {
		this.parent = parent;
	}

	@Override
	public void onStateChanged(String before, String after) {

		if (parent.parent.activity.getMapFragment() != null) {
			boolean wasLive = "livemap".equals(before) || "trainsearch_livemap".equals(before);
			boolean isLive = "livemap".equals(after) || "trainsearch_livemap".equals(after);

			if (wasLive) {
				parent.parent.activity.getMapFragment().saveLivePosition();
			}

			// setActive is skipped only when both states are live, e.g. livemap to
			// trainsearch_livemap.
			if (!wasLive || !isLive) {
				parent.parent.activity.getMapFragment().setActive(isLive);
			}

			// Routes are cleared only on entering a live state from a non-live one.
			if (!wasLive && isLive) {
				parent.parent.activity.getMapFragment().clearRoutes();
			}
		}
	}

}
