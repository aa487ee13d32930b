/*
 * Runs one server place search on its own thread and reports through the adapter: status 2 while
 * querying, 1 on success, and 3 on error, with an empty result stored. cancel may come from
 * another thread; cancelled is rechecked after each blocking step. cancel and finish share the
 * object lock, so the callback runs from whichever of them comes second. A run that is not
 * cancelled ends by refiltering with the adapter's current searchQuery.
 */
package de.talnolor.android;

import de.talnolor.framework.Texts;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConnectionSearch;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.Location2;
import de.talnolor.main.MessageException;

import java.util.Vector;

class RemoteSearchTask implements Runnable {
	final LocationResultAdapter owner;
	/**
	 * Volatile so the search thread sees a cancel made from another thread.
	 */
	private volatile boolean cancelled;
	private boolean finished;
	private String query;
	private boolean reportErrors;
	private HttpRequestTask token;
	private SearchCallback callback;
	private int savedPosition;

	public RemoteSearchTask(LocationResultAdapter owner, String query, boolean reportErrors) {
		this.owner = owner;
		this.token = new HttpRequestTask(owner.context);
		this.query = query;
		this.reportErrors = reportErrors;
	}

	public void run() {
		owner.setPosition(0);
		owner.setErrorMessage(null);
		owner.setSearchText(null);

		if (cancelled) {
			finish();
		} else {
			// Read after setPosition(0), so a cancelled run restores 0 unless another thread
			// changed the status in between.
			savedPosition = owner.getPosition();

			Vector<Location2> result;
			owner.setPosition(2);
			try {
				String query = getQuery();
				Location2 requestItem = new Location2(query);
				applyFilters(requestItem);
				requestItem.setExtra(owner.restriction);
				result = ConnectionSearch.search(owner.context, token, requestItem);

				if (cancelled) {
					finish();
					return;
				}

				// Results are keyed by the query this task was created with, which may differ from
				// the adapter's current searchQuery.
				owner.storeResults(result, token, this.query);
				if (cancelled) {
					finish();
					return;
				}
				owner.setPosition(1);
				finish();
			} catch (TalnolorException ex) {
				if (cancelled) {
					finish();
					return;
				}
				// The error text is looked up by the exception's code.
				String message = Texts.getText("INET_ERR_" + ex.getCode());
				owner.setErrorMessage(message);
				// Storing an empty result clears the cache and updates resultKey, so old server
				// hits are not shown for this query.
				owner.storeResults(new Vector<Location2>(), token, query);
				owner.setPosition(3);
				finish();
			} catch (MessageException ex) {
				if (cancelled) {
					finish();
					return;
				}
				if (reportErrors)
					owner.setSearchText(ex.getErrorText());
				owner.setErrorMessage("error" + ex.getErrorText());
				owner.storeResults(new Vector<Location2>(), token, query);
				owner.setPosition(3);
				finish();
			}
			
			// Reached only when not cancelled, since each cancelled path returns early.
			owner.getFilter().filter(owner.searchQuery);
		}
	}

	private void applyFilters(Location2 requestItem) {
		// The request type is fixed only when exactly one type is allowed.
		if (owner.allowedTypes != null && owner.allowedTypes.length == 1) {
			requestItem.setType(owner.allowedTypes[0]);
		}
		// The provider is set when an area filter exists or when both range ends are set.
		if (owner.areaFilter != null || (owner.rangeStart != -1 && owner.rangeEnd != -1)) {
			requestItem.setProvider(owner.areaFilter, owner.rangeStart, owner.rangeEnd);
		}
	}

	private void finish() {
		boolean wasCancelled;
		SearchCallback cb;
		// Reading cancelled and callback under the lock pairs with cancel, so each side sees the
		// other's update.
		synchronized (this) {
			finished = true;
			wasCancelled = cancelled;
			cb = callback;
		}
		token.cancel();
		if (wasCancelled) {
			owner.setPosition(savedPosition);
			if (cb != null)
				cb.onComplete();
		}
	}

	public void cancel(SearchCallback callback) {
		boolean runNow;
		synchronized (this) {
			cancelled = true;
			this.callback = callback;
			// If the run already finished, finish will not call the callback, so it is called
			// here.
			runNow = finished;
		}
		token.cancel();
		if (runNow && callback != null) {
			callback.onComplete();
		}
	}

	public String getQuery() {
		return query;
	}
}
