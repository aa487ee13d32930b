/*
 * Hands itself to a ContentSwitchTask on the UI thread; flag and code are kept for that task.
 */
package de.talnolor.framework;

class PostOnUiRunnable implements Runnable {
	final TalnolorBaseApp app;
	final boolean flag;
	final int code;
	PostOnUiRunnable(TalnolorBaseApp app, boolean flag, int code) {
		this.app = app;
		this.flag = flag;
		this.code = code;
	}
	@Override
	public void run() {
		app.runOnUiThread(new ContentSwitchTask(this));
	}
}
