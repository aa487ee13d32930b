/*
 * Rebuilds the screen's content view on the UI thread from the given layouts, each at full width
 * and wrap-content height. The tab at the selected index gets alternate icons, and a null array
 * leaves the view empty.
 */
package de.talnolor.framework;

import android.widget.LinearLayout;

class LayoutUpdater implements Runnable {
    final LinearLayout[] layouts;

	final TabbedScreen owner;

	LayoutUpdater(TabbedScreen owner, LinearLayout[] layouts) {
		this.owner = owner;
		this.layouts = layouts;
	}

	@Override
	public void run() {
		owner.contentView.removeAllViews();

		for (int i = 0; layouts != null && i < layouts.length; i++) {
			owner.contentView.addView(layouts[i], new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// aktueller Tab

			if (i == owner.getSelectedIndex() && owner.getCurrentTab() != null) {
				owner.getCurrentTab().setUseAlternateIcons(true);
			}
		}

		// The layout is requested again once all views are re-added.
		owner.contentView.requestLayout();
	}
}
