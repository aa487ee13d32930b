/*
 * Resizes the flyout's delay label to the width and height of its position button once a layout
 * pass has measured the button, then unregisters itself so that each registration runs only once.
 */
package de.talnolor.framework;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class FlyoutLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final TrainFlyout flyout;

    FlyoutLayoutListener(TrainFlyout flyout) {
        this.flyout = flyout;
    }

    @Override
    public void onGlobalLayout() {
        final ViewGroup.LayoutParams params = flyout.delayView.getLayoutParams();
        params.height = flyout.positionButton.getHeight();
        params.width = flyout.positionButton.getWidth();
        flyout.delayView.setLayoutParams(params);
        flyout.delayView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
