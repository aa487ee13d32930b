/*
 * Runs app startup. If the activity is not yet initialized, it loads the root menu between
 * UI-thread progress show and hide tasks, then walks the returned chain of StartupResult steps.
 * Each step's code picks an action. Dialog steps hand over a callback that calls handleResult with
 * the next step once the dialog is answered, so the chain resumes later from that callback. A null
 * step or an unknown code ends in fallbackToMain, which marks the activity initialized and opens
 * either the intent's target or the main stack.
 */
package de.talnolor.framework;

import android.content.Intent;

import de.talnolor.android.TalnolorStarter;
import de.talnolor.main.StartupResult;

class StartupTask implements Runnable {

	final TalnolorBaseApp activity;

	StartupTask(TalnolorBaseApp activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// If the activity is already initialized, this code 0 result falls to the default branch,
		// so startup goes straight to fallbackToMain.
		StartupResult result = new StartupResult(null, null, 0);
		if (!activity.initialized) {
			activity.runOnUiThread(new ProgressShowTask(this));
			result = activity.getRootMenu();
			activity.runOnUiThread(new ProgressHideTask(this));
		}
		handleResult(result);
	}

	final void handleResult(StartupResult result) {

		if (result == null) {
			// Hauptprogramm anzeigen...
			fallbackToMain();
		} else {
			switch (result.getCode()) {

				case 1:
					// Code 1 carries a column count as text, e.g. "2". It sets the columns and
					// recurses into the next step without waiting; non-numeric text makes parseInt
					// throw.
					activity.setVisibleColumns(Integer.parseInt(result.getText()), true);
					handleResult(result.getNext());
					break;
				case 2:
					activity.showFragment(new MessageDialog(activity, result
							.getTitle(), result.getText(), new ProgressResultCallback(this, result),
							0));
					break;
				case 3:
					activity.showFragment(new MessageDialog(activity, result
							.getTitle(), result.getText(), new ReloadCallback(activity),
							0));
					break;
				case 4:
					// Code 4 restarts through TalnolorStarter in a new, cleared task and passes
					// this process id as the "RestartProcess" extra; the chain ends here.
					Intent i = new Intent();
					i.setClass(activity, TalnolorStarter.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

					i.putExtra("RestartProcess", android.os.Process.myPid());
					activity.startActivity(i);
					break;
				case 5:
					activity.showFragment(new ConfirmScreen(activity,
							new UpdaterCallback(this, result), result.getTitle(), result
							.getText(), 0));
					break;
				case 6:
					activity.showFragment(new ConfirmScreen(activity,
							new ChoiceCallback(this, result), result.getTitle(), result
							.getText(), result.getDetail(), Texts
									.getText("CMD_YES"), Texts
									.getText("CMD_NO")));
					break;

				default:
					fallbackToMain();
					break;
			}
		}

	}

	private void fallbackToMain() {
		// A finishing activity gets no main screen, and the chain simply stops.
		if (!activity.isFinishing()) {
			activity.initialized = true;
			activity.runOnUiThread(new SplashBackgroundTask(this));

			// When handleIntent returns true the intent has been used, so it is cleared; otherwise
			// the main stack is opened.
			if(activity.handleIntent()){
				activity.setIntent(null);
			} else {
				activity.openStackLater(activity.getMainStackName());
			}
		}
	}

}
