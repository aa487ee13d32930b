package de.talnolor.android;

import android.view.View;

/**
 * Switches the activity to view mode 0 on click.
 */
/* package private */ class ModeZeroClickListener implements View.OnClickListener {

    final ARActivity activity;

    ModeZeroClickListener(ARActivity pParent) { activity = pParent; }

    /**
     * Switches the view to mode 0.
     */
    public void onClick(View actView) { activity.setViewMode(0); }
}
