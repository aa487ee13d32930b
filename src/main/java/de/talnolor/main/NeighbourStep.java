package de.talnolor.main;

/**
 * Can act as a listener for connection overview component that responds to next/previous request
 * by retrieving a connection that lies chronologically before or after the one that has been
 * set at creation time.
 */
class NeighbourStep implements ViewLifecycle {
	final ConnectionDetailPage owner;
	final boolean forward;
	final ConnectionOverview listener;

	/**
	 * constructor
	 * @param c detail page to go back or next in
	 * @param prev next connection if set to true, previous otherwise
	 */
	NeighbourStep(ConnectionDetailPage c, boolean prev, ConnectionOverview l) {
		owner = c;
		// The constructor argument named prev is stored as forward: true steps to the next
		// connection, false to the previous one.
		forward = prev;
		listener = l;
	}

	/**
	 * displays the neighbouring connection according to properties
	 * set up at creation time
	 */
	@Override
	public void onLoaded() {
		int idx = -1;
		// The loop keeps the last connection with an equal signature, so duplicate signatures
		// resolve to the later index.
		for (int i = 0; i < owner.connections.getRouteCount(); i++) {
			if (owner.connections.getRouteAt(i).getSignature().equals(owner.journey.getSignature())) {
				idx = i;
			}
		}
		// If the current connection is not found, nothing is shown and the listener stays
		// registered.
		if (idx != -1) {
			int i = forward ? idx + 1 : idx - 1;
			if (i >= 0 && i < owner.connections.getRouteCount()) {
				ConnectionDetailPage currentPage = new ConnectionDetailPage(
						owner.talnolorContext, owner.connections.getRouteAt(i), owner.connections, owner.parent);
				owner.talnolorContext.getTalnolorApp().navigateInCurrentStack(currentPage, owner.parent, 7);
			} else {
				// At either end of the list no page opens; the listener is removed here and again
				// just below.
				onFailed();
			}
			listener.removeViewLifecycle(this);
		}
	}

	@Override
	public void onFailed() {
		// Removes itself so one step request is not repeated on later shows.
		listener.removeViewLifecycle(this);
	}
}
