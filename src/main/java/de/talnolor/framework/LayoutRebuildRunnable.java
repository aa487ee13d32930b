/*
 * Rebuilds a TabbedScreen's tab layouts: it drops the old ones and the extra-content list, builds
 * one layout per tab at the tab's index with the screen as key handler, then calls createTabLayout
 * and invalidates the view.
 */
package de.talnolor.framework;

import android.widget.LinearLayout;

class LayoutRebuildRunnable implements Runnable
{
	final TabbedScreen page;

	LayoutRebuildRunnable(TabbedScreen page)
	{
		this.page = page;
	}

	public void run()
	{
		page.tabLayouts = null;
		page.updatableTabs.removeAllElements();

		if ((page.tabs != null) && (page.tabs.length > 0))
		{
			page.tabLayouts = new LinearLayout[page.tabs.length];
			for (int i = 0; (page.tabs != null) && (i < page.tabs.length); i++)
			{
				if (page.tabs[i].hasExtraContent())
				{
					page.updatableTabs.addElement(page.tabs[i]);
				}

				ListItem item = page.tabs[i];

				LinearLayout layout = item.build(i);

				item.setKeyHandler(page);
				// Reapplies each item's own visibility to the layout that was just built.
				item.setVisible(item.isVisible());
				page.tabLayouts[i] = layout;
			}
		}

		page.createTabLayout();
		page.invalidateView();
	}
}
