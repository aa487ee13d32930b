package de.talnolor.framework;

import android.widget.ScrollView;

/**
 * Scrolls the content of a tabbed screen so that the selected tab is centred.
 */
class ScrollRunnable implements Runnable {

	final TabbedScreen owner;

	ScrollRunnable(TabbedScreen owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// contentView must be a ScrollView. The tab's top minus half the visible height puts the
		// row in the middle; ScrollView keeps a negative target within range.
		int top = owner.tabs[owner.getSelectedIndex()].getRowLayout().getTop()
				- owner.contentView.getMeasuredHeight() / 2;
		((ScrollView) owner.contentView).smoothScrollTo(0, top);
	}
}
