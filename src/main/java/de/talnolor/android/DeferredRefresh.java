package de.talnolor.android;

class DeferredRefresh implements Runnable {
    final ARRefresher owner;

    /**
     * Runs the owner's display refresh when posted.
     */
    DeferredRefresh(ARRefresher pParent) { owner = pParent; }

    /**
     * Refreshes the display of the owner's activity.
     */
    public void run() { owner.activity.refreshDisplay(); }
}
