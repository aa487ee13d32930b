/*
 * Shows the four-entry action dialog for the activity's selected station; the order of the entries
 * sets the indices that ActionMenuItemListener switches on.
 */
package de.talnolor.android;

import android.app.AlertDialog;
import android.view.View;

import de.talnolor.framework.Texts;

/**
 * Shows the action menu for the selected station.
 */
/* package private */ class ActionMenuListener implements View.OnClickListener {

    final ARActivity activity;

    ActionMenuListener(ARActivity pParent) { activity = pParent; }

    public void onClick(View actView) {
        // Without a selected station the click does nothing, so this listener never opens the menu
        // with no station set.
        if (activity.selectedStation != null) {
            String[] actMenuItems = new String[] {
                    Texts.getText("AR_REFRESH_DEPARTURES"),
                    Texts.getText("AR_CONNECTION_FROM_HERE"),
                    Texts.getText("AR_STATION_BOARD"),
                    Texts.getText("AR_MORE")};
            // A new dialog and item listener are built on each click, so the entry texts are
            // always read fresh from Texts.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(Texts.getText("AR_LM_TITLE"))
                    .setItems(actMenuItems, new ActionMenuItemListener(this))
                    .create();
            dialog.show();
        }
    }
}
