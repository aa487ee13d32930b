/*
 * Starts a delayed live search on every text change, and the adapter restarts its one-second timer
 * each time. The before and after callbacks do nothing.
 */
package de.talnolor.framework;

import android.text.Editable;
import android.text.TextWatcher;

class TrainSearchTextWatcher implements TextWatcher
{
	final TrainSearchPage page;

	TrainSearchTextWatcher(TrainSearchPage page)
	{
		this.page = page;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		page.resultAdapter.search(s.toString(), true);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void afterTextChanged(Editable s)
	{
	}
}
