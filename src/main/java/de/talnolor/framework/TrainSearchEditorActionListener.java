/*
 * On any editor action, hides the soft keyboard and starts a forced search at once with the
 * field's text, with no delay and no three-character minimum.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class TrainSearchEditorActionListener implements TextView.OnEditorActionListener
{
	final TrainSearchPage page;

	TrainSearchEditorActionListener(TrainSearchPage page)
	{
		this.page = page;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		InputMethodManager imm = (InputMethodManager)page.talnolorContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(page.searchField.getWindowToken(), 0);

		page.resultAdapter.search(v.getText().toString(), false);

		// Returning true consumes the action.
		return true;
	}
}
