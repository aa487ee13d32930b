package de.talnolor.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Vector;

import de.talnolor.main.Location2;
import de.talnolor.main.TalnolorApp;

/**
 * Station suggestions for an auto-complete field, looked up in the offline plans by LocationFilter.
 */
public class StationSuggestAdapter extends BaseAdapter implements Filterable
{
	/**
	 * @param app the application
	 * @param type location type to look up: 7 all, 1 start, 2 destination
	 */
	public StationSuggestAdapter(TalnolorApp app, int type)
	{
		this.app = app;
		// Stored as given, without checking that it is 1, 2 or 7.
		layoutId = type;
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{
		return items.elementAt(position);
	}

	public long getItemId(int position)
	{
		// The position serves as the id, so ids are not stable when the items change.
		return position;
	}

	public View getView(int position, View recycled, ViewGroup parent)
	{
		// A recycled view is always a TextView, since this adapter only inflates that single-line
		// layout.
		TextView view = (TextView) recycled;
		if (view == null)
			view = (TextView) LayoutInflater.from(app).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		view.setText(items.elementAt(position).getName());
		return view;
	}

	public Filter getFilter()
	{
		// Each call returns a new filter bound to this adapter.
		return new LocationFilter(this);
	}

	//
	// Instance
	//

	private final TalnolorApp app;
	/** the location type handed to the lookup */
	final int layoutId;
	/**
	 * Starts empty, so the list shows nothing before the first lookup.
	 */
	final Vector<Location2> items = new Vector<Location2>();
}
