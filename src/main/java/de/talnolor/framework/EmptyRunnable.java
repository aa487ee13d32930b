/*
 * A Runnable whose run method does nothing; it only holds its owning screen.
 */
package de.talnolor.framework;

class EmptyRunnable implements Runnable {
    final TabbedScreen owner;

	EmptyRunnable(TabbedScreen owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	}
}
