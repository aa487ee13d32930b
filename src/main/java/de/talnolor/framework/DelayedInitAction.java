/*
 * UI-thread step of the delayed init: it calls onDelayedInit on the fragment held by its
 * DelayedInitThread.
 */
package de.talnolor.framework;

class DelayedInitAction implements Runnable {

	final DelayedInitThread parent;

	DelayedInitAction(DelayedInitThread parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		this.parent.owner.onDelayedInit();
	}
}
