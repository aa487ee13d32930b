/*
 * When run, scrolls the layout listener's screen to the tab index stored in that listener.
 */
package de.talnolor.framework;

class DelayedCall implements Runnable {
    final LayoutListener listener;

	DelayedCall(LayoutListener owner2) {
		this.listener = owner2;
	}

	@Override
	public void run() {
		listener.owner.scrollToTab(listener.index);
	}
}
