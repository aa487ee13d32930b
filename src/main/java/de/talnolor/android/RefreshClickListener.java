package de.talnolor.android;

import android.view.View;

/**
 * Clears the station selection on click.
 */
/* package private */ class RefreshClickListener implements View.OnClickListener {

    final ARActivity activity;

    RefreshClickListener(ARActivity pParent) { activity = pParent; }

    /**
     * Passing null clears the current selection.
     */
    public void onClick(View actView) { activity.selectStation(null, false); }
}
