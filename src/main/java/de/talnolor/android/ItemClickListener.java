/*
 * Binds one station item to a view, so a click passes both the item and the clicked view to the
 * activity.
 */
package de.talnolor.android;

import android.view.View;

/* package private */ class ItemClickListener implements View.OnClickListener {
    final ARActivity activity;
    final StationItem item;

    ItemClickListener(ARActivity pParent, StationItem pItem) {
        activity = pParent;
        item = pItem;
    }

    public void onClick(View actView) { activity.onStationClicked(item, actView); }
}
