/*
 * Runs one connection load on a background thread while a progress dialog shows the route, then
 * rebuilds the connection list unless the user pressed the dialog's back button. onPreExecute
 * builds and shows the dialog, doInBackground delegates to runOperation, and onPostExecute hides
 * the dialog. The cancelled flag is the only state shared between the button and the background
 * work.
 */
package de.talnolor.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.talnolor.framework.Texts;

class OfflineSearchTask extends AsyncTask<Integer, Void, Void> implements
        DialogInterface.OnClickListener {
    final ConnectionOverview controller;
    private ProgressDialog dialog;
    private boolean cancelled;

    OfflineSearchTask(ConnectionOverview controller) {
        this.controller = controller;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        dismissDialog(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ConnectionRequest req = controller.connectionModel.getSettings();
        // When a chosen name is set, it replaces the start's name in the message.
        String msg = req.getChosenName() == null ? Texts.getText("CORE_PROGRESS_CONNECTIONS")
                + ":\n" + req.getStart().getName() + " - "
                + req.getTarget().getName()
                : Texts.getText("CORE_PROGRESS_CONNECTIONS") + ":\n"
                + req.getChosenName() + " - "
                + req.getTarget().getName();
        dialog = new ProgressDialog(controller.talnolorContext.getTalnolorApp());
        dialog.setMessage(msg);
        dialog.setTitle(Texts.getText("OFFLINE_SEARCH"));
        dialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                Texts.getText("CMD_BACK"), this);
        dialog.show();
    }


    @Override
    protected Void doInBackground(Integer... arg0) {
        return runOperation(arg0);
    }

    protected Void runOperation(Integer... arg0) {
        // Argument 1 calls canLoadEarlier and 2 calls canLoadLater; any other value calls neither
        // but still rebuilds the list.
        if (arg0[0] == 1)
            controller.connectionModel.canLoadEarlier();
        else if (arg0[0] == 2)
            controller.connectionModel.canLoadLater();
        // Cancellation is checked only here, so a load already running is not interrupted;
        // pressing back only skips the rebuild.
        if (!cancelled)
            controller.rebuildList();
        return null;
    }

    protected void dismissDialog(Void aVoid) {
        dialog.hide();
        super.onPostExecute(aVoid);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The dialog stays open until onPostExecute hides it; disabling the button prevents
        // repeated presses.
        cancelled = true;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
