/*
 * Posted by MapFlyout.onHideContent to the UI thread to tell the flyout's child fragment to hide.
 */
package de.talnolor.android.livemap2;

class HideFlyoutTask implements Runnable {
    final MapFlyout owner;

    HideFlyoutTask(MapFlyout owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.child.onHideContent();
    }
}
