/*
 * Posted by MapFlyout.onShowContent to the UI thread to tell the flyout's child fragment to show.
 */
package de.talnolor.android.livemap2;

class ShowFlyoutTask implements Runnable {
    final MapFlyout owner;

    ShowFlyoutTask(MapFlyout owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.child.onShowContent();
    }
}
