/*
 * On each scroll change, goes through the screen's updatable tabs and calls onDetached on every
 * one whose row layout is at least partly on screen.
 */
package de.talnolor.framework;

import android.view.View;

class ScrollListener implements de.talnolor.main.ValueListener
{
	final TabbedScreen owner;

	ScrollListener(TabbedScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public void onValueChanged(int y)
	{
		// Alle registrierten Layouts durchgehen

		for (int i = 0; i < owner.updatableTabs.size(); i++)
		{
			ListItem listItem = (ListItem) owner.updatableTabs.elementAt(i);

			// Sichtbares Layout? --> Eintrag benachrichtigen

			View layout = listItem.getRowLayout();

			// A row counts as visible when it overlaps the scroll window; with scrollY 300 and
			// height 800 the window is 300 to 1100, so a row from 1000 to 1200 counts.
			if (layout != null
					&& layout.getBottom() > owner.contentView.getScrollY()
					&& layout.getTop() < (owner.contentView.getScrollY() + owner.contentView
							.getHeight()))
			{
				listItem.onDetached();
			}
		}
	}
}
