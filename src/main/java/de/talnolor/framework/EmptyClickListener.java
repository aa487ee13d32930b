package de.talnolor.framework;

import android.view.View;

/**
 * Gives the row a click listener that does nothing.
 */
class EmptyClickListener implements View.OnClickListener {

	final CheckableListField owner;

	/**
	 * Setting the listener makes the row clickable, even though nothing happens.
	 */
	EmptyClickListener(CheckableListField owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		// clicks on the row itself are ignored
	}
}
