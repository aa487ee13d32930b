package de.talnolor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.talnolor.main.TalnolorApp;

/**
 * Listener for execution of action from menu selection.
 */
/* package private */ class ActionMenuItemListener implements DialogInterface.OnClickListener {

    final ActionMenuListener parent;

    ActionMenuItemListener(ActionMenuListener pParent) { parent = pParent; }

    public void onClick(DialogInterface actDialog, int actWhich) {
        Intent mapIntent = new Intent();
        // actWhich is the position in ActionMenuListener's item array (0 refresh departures, 1
        // connection from here, 2 station board, 3 more), so reordering that array changes what
        // each entry does; any other value does nothing.
        switch (actWhich) {
            case 0: parent.activity.startDepartureTask(parent.activity.selectedStation);
                break;
            case 1: parent.activity.cameraPreview.stopCamera();
                parent.activity.finish();
                mapIntent.setClass(parent.activity, TalnolorApp.class);
                mapIntent.setData(Uri.parse("navigator://query?S=" + parent.activity.selectedStation.getJourney().getName()));
                mapIntent.setAction("android.intent.action.VIEW");
                parent.activity.startActivity(mapIntent);
                break;
            case 2: parent.activity.cameraPreview.stopCamera();
                parent.activity.finish();
                // No class is set here, so the system chooses the target from the VIEW action and
                // the stboard URI.
                mapIntent.setData(Uri.parse("navigator://stboard?input=" + parent.activity.selectedStation.getJourney().getName()));
                mapIntent.setAction("android.intent.action.VIEW");
                parent.activity.startActivity(mapIntent);
                break;
            case 3: parent.activity.cameraPreview.stopCamera();
                parent.activity.finish();
                break;
        }
    }
}
