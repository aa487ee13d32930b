package de.talnolor.android;

import android.view.View;

/**
 * Switches the activity to view mode 1 on click.
 */
/* package private */ class ModeOneClickListener implements View.OnClickListener {

    final ARActivity activity;

    ModeOneClickListener(ARActivity pParent) { activity = pParent; }

    /**
     * Switches the view to mode 1.
     */
    public void onClick(View actView) { activity.setViewMode(1); }
}
