/*
 * Shows the message in place of the list, or shows the list with the empty view gone. The list is
 * only made invisible, so it keeps its space.
 */
package de.talnolor.framework;

import android.view.View;

class TrainSearchStatusListener implements TrainSearchStatusCallback
{
	final TrainSearchPage page;

	TrainSearchStatusListener(TrainSearchPage page)
	{
		this.page = page;
	}

	public void setStatus(boolean showMessage, String message)
	{
		if (showMessage)
		{
			page.emptyView.setText(message);
		}

		page.emptyView.setVisibility(showMessage ? View.VISIBLE : View.GONE);
		page.resultList.setVisibility(showMessage ? View.INVISIBLE : View.VISIBLE);
	}
}
