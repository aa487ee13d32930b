/*
 * Sends a content view move to the UI thread, so it can be started from any thread.
 */
package de.talnolor.framework;

class ViewMoveTask implements Runnable {
    final int fromIndex;

	final TabbedScreen owner;

	final int toIndex;

	ViewMoveTask(TabbedScreen owner, int fromIndex, int toIndex) {
		this.owner = owner;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	@Override
	public void run() {
		// A ViewMoveRunnable does the move on the UI thread, where views must be changed.
		owner.talnolorContext.getTalnolorApp().runOnUiThread(new ViewMoveRunnable(this));
	}
}
