/*
 * Runs one train search on a background thread. It builds the request from controller config,
 * fetches the JSON suggestions and parses them into a local list. It then posts two UI-thread
 * runnables: one copies the list into the adapter, the other is SearchDoneRunnable. Setting the
 * cancelled flag stops the fetch, the parsing and both UI updates. Non-forced queries under three
 * characters skip the request.
 */
package de.talnolor.framework;

import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.TalnolorUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

class TrainSearchTask implements Runnable
{
	final TrainSearchResultAdapter adapter;
	String trainName;
	/**
	 * Volatile, because cancel is called from other threads while run reads the flag on the worker
	 * thread.
	 */
	volatile boolean cancelled;
	/**
	 * True for searches started at once; false for debounced live searches, which need at least
	 * three characters.
	 */
	boolean forced;

	public TrainSearchTask(TrainSearchResultAdapter parent, String name, boolean forced)
	{
		adapter = parent;
		trainName = name;
		this.forced = forced;
	}

	public void run()
	{
		// collect results here; the UI thread applies them
		final List<TrainSearchResult> found = new ArrayList<TrainSearchResult>();

		// check if search is useful
		if (!forced && (trainName.length() < 3))
		{
			// post to handler that search finished
			postResults(found);
			// For example, "12" sent non-forced makes no request: an empty list is posted and
			// SearchDoneRunnable shows a blank empty view.
			adapter.page.getTalnolorApp().runOnUiThread(new SearchDoneRunnable(this));
			return;
		}

		// post to handler that search starts
		adapter.page.getTalnolorApp().runOnUiThread(new ProgressShowRunnable(this));

		// build request
		ConfigResolver resolver = new ConfigResolver(adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_SERVER").toString(), adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_DOCUMENT").toString());

		// Extra parameters come from numbered config pairs, read until a KEY index is missing.
		// With KEY_0 and KEY_1 but no KEY_2, two pairs are added.
		for (int i = 0; adapter.page.getController().hasKey("URL_TRAINSEARCH_LIVEMAP_KEY_" + i); i++)
		{
			resolver.addParam(adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_KEY_" + i).toString(), adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_VAL_" + i).toString());
		}

		resolver.addParam(adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_TRAINNAME").toString(), trainName);

		// The current time and date are sent along with the train name.
		TalnolorDateTime now = new TalnolorDateTime();
		resolver.addParam(adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_TIME").toString(), now.formatShortTime());
		resolver.addParam(adapter.page.getController().getConfig("URL_TRAINSEARCH_LIVEMAP_DATE").toString(), now.formatDateFor(adapter.page));

		// request
		HttpRequestTask task = new HttpRequestTask(adapter.page);

		try
		{
			if (!cancelled)
			{
				// Cancellation is checked before and after the blocking fetch, so a superseded
				// search neither requests nor parses.
				byte[] data = task.fetch(ConfigResolver.applyLanguage(adapter.page, resolver.build()));

				if (!cancelled)
				{
					JSONObject result = (JSONObject)(new JSONTokener(TalnolorUtils.bytesToString(data))).nextValue();

					// parse results
					JSONArray results = result.getJSONArray("suggestions");
					for (int i = 0; i < results.length(); i++)
					{
						JSONObject segment = results.getJSONObject(i);
						TrainSearchResult item = new TrainSearchResult(adapter);
						item.title = segment.getString("value");
						item.trainLink = segment.getString("trainLink");
						// The subline reads "dep (depTime) - arr (arrTime)", for example "A
						// (10:05) - B (11:40)".
						item.subline = segment.getString("dep") + " (" + segment.getString("depTime") + ") - " + segment.getString("arr") + " (" + segment.getString("arrTime") + ")";
						found.add(item);
					}
				}
			}
		}
		catch (TalnolorException e)
		{
		}
		catch (Exception e)
		{
		}

		// post to handler that search finished
		postResults(found);
		// The results are posted before SearchDoneRunnable, so the UI queue fills the list before
		// notifyDataSetChanged runs. After an exception, found keeps the items parsed so far.
		adapter.page.getTalnolorApp().runOnUiThread(new SearchDoneRunnable(this));
	}

	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Copies the results into the adapter on the UI thread, so the list is only changed there; the
	 * copy is skipped if the task was cancelled by then.
	 */
	private void postResults(final List<TrainSearchResult> items)
	{
		adapter.page.getTalnolorApp().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!cancelled)
				{
					adapter.results.clear();
					adapter.results.addAll(items);
				}
			}
		});
	}
}
