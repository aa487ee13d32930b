/*
 * Runs on the UI thread after StartupTask has loaded the root menu. It hides the progress
 * indicator and re-enables back, and while AppHelper.busy is set it creates the map fragment and
 * registers the live map listener.
 */
package de.talnolor.framework;

class ProgressHideTask implements Runnable {

	final StartupTask parent;

	ProgressHideTask(StartupTask parent) {
		this.parent = parent;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {

		parent.activity.setProgressBarIndeterminateVisibility(false);
		parent.activity.setBackEnabled(true);

		if (AppHelper.busy) {
			parent.activity.mapFragment = BasePage.create(
					parent.activity, null);

			parent.activity.addListener(new LiveMapListener(this));
		}
	}

}
