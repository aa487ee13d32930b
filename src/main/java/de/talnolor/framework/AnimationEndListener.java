/*
 * Tracks one column animation. At the start it remembers the map's centered stop if the map
 * fragment is active. At the end it re-enables content scrolling, re-centers the map on that stop
 * and posts the optional task to the UI thread.
 */
package de.talnolor.framework;

import android.view.animation.Animation;

import de.talnolor.main.Location2;

class AnimationEndListener implements Animation.AnimationListener {
    final TalnolorBaseApp app;
    final Runnable task;
    private Location2 savedState;

    AnimationEndListener(final TalnolorBaseApp app, final Runnable task) {
        this.app = app;
        this.task = task;
        savedState = null;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        // The stop is captured before the animation moves the layout, so onAnimationEnd can
        // restore the same map position; it stays null when the map is inactive.
        savedState = app.getMapFragment().isActive() ? app.getMapFragment()
                .getCenterStop() : null;
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        app.contentScroll.setScrollEnabled(true);
        if (savedState != null) app.getMapFragment().showStop(savedState);
        if (task != null) app.runOnUiThread(task);
    }
}
