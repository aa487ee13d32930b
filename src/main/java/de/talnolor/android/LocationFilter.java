/*
 * Supplies station suggestions: performFiltering looks up locations matching the typed text
 * through OfflinePlans, using the parent adapter's layoutId, and publishResults puts those matches
 * into the adapter's items and notifies the adapter.
 */
package de.talnolor.android;

import android.widget.Filter;

import java.util.Vector;

import de.talnolor.framework.OfflinePlans;
import de.talnolor.main.Location2;

//
//   A filter for location names.
//
//
class LocationFilter extends Filter
{
	/* (non-Javadoc)
	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
	 */
	protected FilterResults performFiltering(CharSequence locationName)
	{
		FilterResults result;
		
		// A null constraint yields empty results with count 0, so publishResults leaves the list
		// empty and invalidates the adapter.
		if (locationName!=null)
		{	Vector<Location2> matches=OfflinePlans.lookupLocations(new Location2(locationName.toString()), adapter.layoutId, false);
			result=new FilterResults();
			result.values=matches;
			result.count=matches.size();
		}
		else
		{	result=new FilterResults();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
	 */
	@SuppressWarnings("unchecked")
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		// Clearing comes first, so a null or empty result leaves no suggestions.
		adapter.items.clear();
		if (results!=null && results.count>0)
		{	Vector<Location2> matches=(Vector<Location2>)results.values;
			adapter.items.addAll(matches);
			adapter.notifyDataSetChanged();
		}
		else adapter.notifyDataSetInvalidated();
	}	
	
	LocationFilter(StationSuggestAdapter parent)
	{
		super();
		adapter=parent;
	}
	
	//
	// Instance
	//
	
	final StationSuggestAdapter adapter;
}
