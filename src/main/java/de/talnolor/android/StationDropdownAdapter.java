package de.talnolor.android;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.talnolor.main.Location2;
import de.talnolor.main.StopCache;
import de.talnolor.main.TalnolorApp;

/**
 * Drop-down of the station names kept in the stop cache.
 */
public class StationDropdownAdapter extends SimpleAdapter
{
	private static final String NAME = "name";

	public StationDropdownAdapter(TalnolorApp app, List<? extends Map<String, ?>> names)
	{
		// Each row's NAME value goes into the single text view of the system drop-down layout.
		super(app, names, android.R.layout.simple_dropdown_item_1line, new String[] { NAME }, new int[] { android.R.id.text1 });
		this.app = app;
	}

	/**
	 * One row per name, as the adapter takes them; a row reads as its name, which is what the
	 * auto-complete field puts into the text when the row is chosen.
	 */
	public static List<Map<String, Object>> toMapList(String[] names)
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < names.length; i++)
		{	Map<String, Object> row = new HashMap<String, Object>() {
				@Override
				public String toString()
				{
					return (String) get(NAME);
				}
			};
			row.put(NAME, names[i]);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The cached station of the row at the given position.
	 */
	@SuppressWarnings("unchecked")
	public Location2 getJourneyAt(int position)
	{
		Map<String, Object> row = (Map<String, Object>) getItem(position);
		// The name is looked up in the stop cache again, since the row holds only the name.
		return StopCache.getStation(app, (String) row.get(NAME));
	}

	/**
	 * This is set in the constructor right after super.
	 */
	private final TalnolorApp app;
}
