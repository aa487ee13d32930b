/*
 * TalnolorFragment.runDelayedInit starts this on a new thread only while AppHelper.busy is set; it
 * just posts a DelayedInitAction to the UI thread.
 */
package de.talnolor.framework;

class DelayedInitThread implements Runnable {

	final TalnolorFragment owner;

	DelayedInitThread(TalnolorFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.talnolorContext.getTalnolorApp().runOnUiThread(new DelayedInitAction(this));
	}

}
