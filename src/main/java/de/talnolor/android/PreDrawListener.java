package de.talnolor.android;

import android.view.ViewTreeObserver;

/**
 * Updates the sizes and starts the updates once the stations container is about to be drawn.
 */
/* package private */ class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final ARActivity activity;

    PreDrawListener(ARActivity pParent) { activity = pParent; }

    public boolean onPreDraw() {
        // Removes itself first so sizing and update start run only once, on the first draw once
        // the container has its size.
        activity.stationsContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        activity.updateSizes();
        activity.startUpdates();
        return true;
    }
}
