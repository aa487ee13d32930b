/*
 * Backs the result list and drives the searches. search clears the list, then either debounces
 * through a one-second Timer or starts at once. startSearchTask cancels the previous task and runs
 * each query on its own thread.
 */
package de.talnolor.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Results are collected by TrainSearchTask on a background thread, copied into this list on the
 * UI thread and published by notifyDataSetChanged in SearchDoneRunnable.
 */
class TrainSearchResultAdapter extends BaseAdapter
{
	/**
	 * Used to inflate rows and, by the search classes, to reach the app and its controller.
	 */
	AppContext page;
	List<TrainSearchResult> results;
	private TrainSearchTask searchTask;
	TrainSearchStatusCallback statusCallback;
	/**
	 * Null until the first live search; each later search cancels it, and each live search
	 * replaces it.
	 */
	Timer delayTimer;

	public TrainSearchResultAdapter(AppContext talnolorContext, TrainSearchStatusCallback statusCallback)
	{
		results = new ArrayList<TrainSearchResult>();
		page = talnolorContext;
		this.statusCallback = statusCallback;
	}

	public int getCount()
	{
		return results.size();
	}

	public Object getItem(int position)
	{
		// Positions at or past the end return null instead of throwing.
		return position < results.size() ? results.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGroup root;
		TrainSearchResultHolder holder;

		// A recycled row already carries its holder in its tag, so its child views are not looked
		// up again.
		if (convertView != null)
		{
			root = (ViewGroup)convertView;
			holder = (TrainSearchResultHolder)convertView.getTag();
		}
		else
		{
			root = (ViewGroup)page.getTalnolorApp().getLayoutInflater().inflate(R.layout.haf_trainsearch_livemap_result_item, null);

			holder = new TrainSearchResultHolder(this);
			holder.titleView = (TextView)root.findViewById(R.id.trainsearchresultitem_title);
			holder.sublineView = (TextView)root.findViewById(R.id.trainsearchresultitem_subline);

			root.setTag(holder);
		}

		TrainSearchResult item = results.get(position);

		holder.titleView.setText(item.title);
		holder.sublineView.setText(item.subline);

		return root;
	}

	public void search(String query, boolean liveSearch)
	{
		if (delayTimer != null)
		{
			delayTimer.cancel();
		}

		// Old results and any status message disappear at once, before the new search runs.
		results.clear();
		notifyDataSetChanged();
		statusCallback.setStatus(false, "");

		// Live searches wait one second, and typing again within that second cancels the timer.
		// For example, typing "1", "12" and "123" quickly sends one request, for "123".
		if (liveSearch)
		{
			delayTimer = new Timer();
			delayTimer.schedule(new SearchDelayTask(this, query), 1000);
		}
		else
		{
			// execute
			startSearchTask(query, true);
		}
	}

	/**
	 * The second argument becomes the task's forced flag; when it is false, queries under three
	 * characters are skipped.
	 */
	final void startSearchTask(String query, boolean liveSearch)
	{
		if (searchTask != null)
		{
			// Cancelling the previous task keeps its late results and status from overwriting the
			// new search.
			searchTask.cancel();
		}

		searchTask = new TrainSearchTask(this, query, liveSearch);
		new Thread(searchTask).start();
	}

	public String getTrainLink(int position)
	{
		return position < results.size() ? results.get(position).trainLink : null;
	}
}
