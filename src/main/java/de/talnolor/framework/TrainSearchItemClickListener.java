/*
 * Handles a tap on a search result: it hides the keyboard and loads that train's position, whose
 * coordinates come back through TrainSearchLocationCallback and are shown on a map.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

class TrainSearchItemClickListener implements AdapterView.OnItemClickListener
{
	final TrainSearchPage page;

	TrainSearchItemClickListener(TrainSearchPage page)
	{
		this.page = page;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)page.talnolorContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(page.searchField.getWindowToken(), 0);

		// load train pos
		String link = page.resultAdapter.getTrainLink(position);
		// getTrainLink returns null for positions past the end of the current results, so such
		// taps only hide the keyboard.
		if (link != null)
		{
			TrainPosHelper.loadSingleTrainPos(page.talnolorContext, link, new TrainSearchLocationCallback(this));
		}
	}
}
