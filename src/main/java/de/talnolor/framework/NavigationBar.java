package de.talnolor.framework;

/**
 * Shows or hides the action bar for the opened stack: hidden in home mode, shown otherwise.
 */
public class NavigationBar {

	private final TalnolorBaseApp app;

	NavigationBar(TalnolorBaseApp app) {
		this.app = app;
	}

	public void showHomeMode() {
		app.g().h();
	}

	public void showDefaultMode() {
		app.g().g();
	}
}
