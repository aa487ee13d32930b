/*
 * Finishes a search on the UI thread. Unless the search was cancelled, it refreshes the list and
 * sets the status; the progress indicator is hidden either way.
 */
package de.talnolor.framework;

class SearchDoneRunnable implements Runnable
{
	final TrainSearchTask task;

	SearchDoneRunnable(TrainSearchTask task)
	{
		this.task = task;
	}

	public void run()
	{
		if (!task.cancelled)
		{
			task.adapter.notifyDataSetChanged();

			// For example, "12" typed live finds nothing and shows a blank empty view, while "123"
			// or a forced search shows the no-results text.
			if (task.adapter.results.isEmpty() && (task.trainName != null) && !task.trainName.isEmpty() && (task.forced || (task.trainName.length() >= 3)))
			{
				task.adapter.statusCallback.setStatus(true, Texts.getText("TRAINSEARCH_NO_RESULTS"));
			}
			else if (task.adapter.results.isEmpty())
			{
				task.adapter.statusCallback.setStatus(true, "");
			}
			else
			{
				task.adapter.statusCallback.setStatus(false, "");
			}
		}

		task.adapter.page.getTalnolorApp().setProgressBarIndeterminateVisibility(false);
	}
}
