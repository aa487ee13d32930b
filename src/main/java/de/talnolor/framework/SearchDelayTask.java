/*
 * Runs the debounced live search without forcing it, then cancels the adapter's timer so that its
 * thread ends.
 */
package de.talnolor.framework;

import java.util.TimerTask;

class SearchDelayTask extends TimerTask
{
	final TrainSearchResultAdapter adapter;
	final String query;

	SearchDelayTask(TrainSearchResultAdapter adapter, String query)
	{
		this.adapter = adapter;
		this.query = query;
	}

	public void run()
	{
		adapter.startSearchTask(query, false);
		adapter.delayTimer.cancel();
	}
}
