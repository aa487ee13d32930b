/*
 * Marks the dialog as the app's overlay fragment, then loads it asynchronously with transition -1.
 */
package de.talnolor.framework;

class ShowDialogRunnable implements Runnable {
	final TalnolorBaseApp app;
	final DialogContent dialog;
	
	ShowDialogRunnable(TalnolorBaseApp app, DialogContent dialog) {
		this.app = app;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		app.overlayFragment = dialog;
		app.loadFragmentAsync(dialog, -1, true);
	}
}
