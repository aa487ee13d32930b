/*
 * Turns on the app's indeterminate progress indicator; TrainSearchTask posts it to the UI thread
 * before its request.
 */
package de.talnolor.framework;

class ProgressShowRunnable implements Runnable
{
	final TrainSearchTask task;

	ProgressShowRunnable(TrainSearchTask task)
	{
		this.task = task;
	}

	public void run()
	{
		task.adapter.page.getTalnolorApp().setProgressBarIndeterminateVisibility(true);
	}
}
