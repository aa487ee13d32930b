/*
 * Receives a train's coordinates through onResize and shows them on a map via LocationShowRunnable
 * on the UI thread; refresh events are ignored.
 */
package de.talnolor.framework;

import de.talnolor.main.Refreshable;

class TrainSearchLocationCallback implements Refreshable
{
	final TrainSearchItemClickListener itemClick;

	TrainSearchLocationCallback(TrainSearchItemClickListener itemClick)
	{
		this.itemClick = itemClick;
	}

	public void onResize(int coordX, int coordY)
	{
		itemClick.page.talnolorContext.getTalnolorApp().runOnUiThread(new LocationShowRunnable(this, coordX, coordY));
	}

	public void onRefresh()
	{
	}
}
