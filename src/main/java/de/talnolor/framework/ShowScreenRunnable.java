/*
 * Shows a screen as an overlay that is not a dialog: it flags the screen, records it as the app's
 * overlay fragment and loads it asynchronously.
 */
package de.talnolor.framework;

class ShowScreenRunnable implements Runnable {
	final TalnolorBaseApp app;
	final TalnolorFragment screen;
	ShowScreenRunnable(TalnolorBaseApp app, TalnolorFragment screen) {
		this.app = app;
		this.screen = screen;
	}
	@Override
	public void run() {
		screen.setOverlay(true);
		screen.setDialog(false);
		app.overlayFragment = screen;
		app.loadFragmentAsync(screen, -1, true);
	}
}
