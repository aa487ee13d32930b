/*
 * Waits for the next global layout of the screen's content, then schedules a scroll to one tab.
 */
package de.talnolor.framework;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final int index;

	final TabbedScreen owner;

	LayoutListener(TabbedScreen owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	// Aktive Reiter im Blickfelde scrollen

	@Override
	public void onGlobalLayout() {
		// The scroll is posted 200 ms later, after the layout pass.
		owner.contentView.postDelayed(new DelayedCall(this), 200);
		// Removes itself, so only the first layout after registration starts a scroll.
		owner.contentView.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
	}
}
