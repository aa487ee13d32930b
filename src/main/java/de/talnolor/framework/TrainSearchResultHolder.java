/*
 * Caches a result row's two text views in the row's tag so that getView can reuse them.
 */
package de.talnolor.framework;

import android.widget.TextView;

class TrainSearchResultHolder
{
	TextView titleView;
	TextView sublineView;

	final TrainSearchResultAdapter adapter;

	TrainSearchResultHolder(TrainSearchResultAdapter adapter)
	{
		this.adapter = adapter;
	}
}
