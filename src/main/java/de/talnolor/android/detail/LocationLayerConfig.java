/*
 * Loads the location layer setup once from the controller's configuration. This covers the
 * numbered group names, the numbered layer items, the zoom limits and the per-group detail flags
 * kept in the "mobilitymapsettings" record store. Callers address groups by a 0-based index, while
 * item groups and the group-related config keys count from 1, so most group methods compare
 * against group+1. Item visibility and time schemes live only in memory on the shared instance,
 * whereas a detail mode is written back on every change. The load task and the marker factory read
 * enabled categories, time schemes and item images from it through getInstance.
 */
package de.talnolor.android.detail;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

import java.util.Vector;

public class LocationLayerConfig 
{
	private static LocationLayerConfig instance = null;
	private Vector<String> groupNames;
	private Vector<LocationLayerItem> items;
	private int currentGroup;
	/**
	 * One slot per group index; null means no scheme has been set for that group.
	 */
	private TalnolorDateTime[] timeSchemes;
	/**
	 * Boxed so that null can mean no stored value; isDetailMode reads null as false.
	 */
	private Boolean[]       detailModes;
	private int maxZoom;
	private int mastZoom;
	private AppContext context;
	
	private LocationLayerConfig(AppContext context)
	{
		// Init
		groupNames   = new Vector<String>();
		items        = new Vector<LocationLayerItem>();
		currentGroup = -1;
		this.context = context;
		
		// Gruppennamen lesen
		for(int i = 1; true; i++)
		{
			// Reads LOCATION_LAYER_GROUP_1, _2 and so on, and stops at the first missing key, so a
			// gap ends the list.
			String groupName = context.getController().getConfig("LOCATION_LAYER_GROUP_" + i);
			if(groupName == null) break;
			groupNames.addElement(Texts.getText(groupName));
		}
		
		// TimeSchemes erzeugen
		timeSchemes = new TalnolorDateTime[groupNames.size()];
		
		// DetailModes auslesen
		detailModes = new Boolean[groupNames.size()];
		// Both arrays above are sized to the group count, so they must be built after the names
		// are read.
		RecordStoreCache cache = RecordStoreCache.getInstance(context,"mobilitymapsettings");
		for(int i = 0; i < groupNames.size(); i++)
		{
			byte[] data = cache.getBytes("detailmode" + i);
			// Only a non-empty entry sets the flag; byte 1 means true and any other byte false.
			if(data != null && data.length > 0)
				detailModes[i] = data[0] == 1? true : false;
		}
		
		// Alle Layeritems lesen
		for(int i = 1; true; i++)
		{
			// Eintrag holen
			String conf = context.getController().getConfig("LOCATION_LAYER_ITEM_" + i);
			if(conf == null) break;
			
			// Konfiguration parsen
			String[] parts = TalnolorUtils.split(conf, ":");
			// An item entry holds seven colon-separated fields: name, type, title text key,
			// '|'-separated categories, 1-based group, poi-only flag and image URL. For example
			// "a:0:T:4|8:2:1:u" gives categories {4, 8}, group 2 (group index 1) and poiOnly true,
			// since only exactly "1" counts as true.
			String[] parts2 = TalnolorUtils.split(parts[3], "|");
			int[] cats = new int[parts2.length];
			for(int j = 0; j < parts2.length; j++)
				cats[j] = Integer.parseInt(parts2[j]);
			
			// Eintrag erzeugen
			items.addElement(
					new LocationLayerItem(this,
							parts[0],
							Integer.parseInt(parts[1]),
							Texts.getText(parts[2]),
							cats,
							Integer.parseInt(parts[4]),
							"1".equals(parts[5]),
							parts[6]));

		}
		
		// Max zoom ermitteln
		if(context.getController().hasKey("LOCATION_LAYER_MAX_ZOOM"))
			maxZoom = Integer.parseInt(context.getController().getConfig("LOCATION_LAYER_MAX_ZOOM"));
		
		// Mast zoom ermitteln
		if(context.getController().hasKey("LOCATION_LAYER_MAST_ZOOM"))
			mastZoom = Integer.parseInt(context.getController().getConfig("LOCATION_LAYER_MAST_ZOOM"));
	}
	
	

	
	/**
	 * The first call builds the instance with the given context; every later call only swaps in
	 * the new context, which hasStoredTimeScheme, hasDetailInfos, setDetailMode and loadLocation
	 * then use. The zoom values stay 0 when their keys are absent.
	 */
	public static LocationLayerConfig getInstance(AppContext context)
	{
		// Instanz erzeugen
		if(instance == null)
			instance = new LocationLayerConfig(context);
		
		// Context merken
		instance.context = context;
		
		// Ergebnis zurueckgeben
		return instance;
	}
	
	public int getGroupCount()
	{
		return groupNames.size();
	}
	
	public String getGroupName(int index)
	{
		return groupNames.elementAt(index);
	}
	
	public int getItemCount()
	{
		return items.size();
	}

	public String getItemName(int index)
	{
		return items.elementAt(index).name;
	}
	
	public String getItemTitle(int index)
	{
		return items.elementAt(index).title;
	}
	
	/**
	 * Joins the item's categories with '|', so {4, 8} gives "4|8" and an empty array gives an
	 * empty string.
	 */
	public String getItemCategories(int index)
	{
		StringBuilder sb = new StringBuilder();
		int[] categories = items.elementAt(index).categories;
		for (int i = 0; i < categories.length; i++)
		{
			if (i > 0)
				sb.append("|");
			sb.append(categories[i]);
		}
		return sb.toString();
	}
	
	public int getItemGroup(int index)
	{
		return items.elementAt(index).group;
	}
	
	public boolean isItemEnabled(int index)
	{
		return items.elementAt(index).visible;
	}
	
	public void setItemEnabled(int index, boolean enabled)
	{
		items.elementAt(index).visible = enabled;
	}
	
	public boolean isPoiOnly(int index)
	{
		return items.elementAt(index).poiOnly;
	}
	
	public String getItemUrl(int index)
	{
		return items.elementAt(index).url;
	}
	
	/**
	 * A category matches when it equals one of the item's values or, with multiFlag, when all of
	 * its bits are set in that value: item value 12 and category 4 match because 12 & 4 == 4.
	 */
	public boolean matchesCategory(int index, int category, boolean multiFlag)
	{
		LocationLayerItem item = items.elementAt(index);
		for (int i : item.categories)
			if (i == category ||
				multiFlag && (i & category) == category)
				return true;
		return false;
	}
	
	public String[] getEnabledItemNames()
	{
		Vector<String> v = new Vector<String>();
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			if (isItemEnabled(i))
				v.addElement(getItemName(i));
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}
	
	/**
	 * group is 0-based while items store 1-based groups, hence the comparison with group+1.
	 */
	public void setGroupEnabled(int group, boolean enable)
	{
		int count = getItemCount();
		for (int i = 0; i < count; i++)
			if (getItemGroup(i) == group+1)
				setItemEnabled(i, enable);
	}
	
	/**
	 * Returns true for a group without any items, and isGroupNoneEnabled does the same.
	 */
	public boolean isGroupAllEnabled(int group)
	{
		int count = getItemCount();
		for (int i = 0; i < count; i++)
			if (getItemGroup(i) == group+1)
			{
				if (!isItemEnabled(i))
					return false;
			}
		return true;
	}
	
	public boolean isGroupNoneEnabled(int group)
	{
		int count = getItemCount();
		for (int i = 0; i < count; i++)
			if (getItemGroup(i) == group+1)
			{
				if (isItemEnabled(i))
					return false;
			}
		return true;
	}
	
	/**
	 * Concatenates the category lists of the group's enabled items in item order, so items {4, 8}
	 * and {16} give "4|8|16".
	 */
	public String getEnabledCategories(int layer)
	{
		StringBuffer sb = new StringBuffer();
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			if (getItemGroup(i) == layer+1 && isItemEnabled(i))
			{
				if (sb.length() > 0)
					sb.append('|');
				sb.append(getItemCategories(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Adds up the values from getEnabledCategories, so "4|8|16" gives 28, and a category listed by
	 * two items counts twice.
	 */
	public int getEnabledCategorySum(int layer)
	{
		// Kategorien ermitteln
		String[] cats = TalnolorUtils.split(getEnabledCategories(layer), "|");
		
		// Summe ermitteln
		int sum = 0;
		for(String cat: cats)  sum += Integer.parseInt(cat);
		
		// Ergebnis zurueckgeben
		return sum;
	}
	
	public int getMaxZoom()
	{
		return maxZoom;
	}
	
	public int getMastZoom()
	{
		return mastZoom;
	}
	
	public int getCurrentGroup()
	{
		return currentGroup;
	}
	
	public void setCurrentGroup(int layer)
	{
		currentGroup = layer;
	}

	/**
	 * Checks only whether the configuration defines a time scheme URL part for the group, not
	 * whether a scheme was set here.
	 */
	public boolean hasStoredTimeScheme(int group)
	{
		return context.getController().hasKey("LOCATION_LAYER_GROUP_TIME_SCHEME_" + (group+1));
	}
	
	/**
	 * Checks only the in-memory slot filled by setTimeScheme.
	 */
	public boolean hasTimeScheme(int layer)
	{
		return timeSchemes[layer] != null;
	}
	
	public void setTimeScheme(int layer, TalnolorDateTime schema)
	{
		timeSchemes[layer] = schema;
	}
	
	public TalnolorDateTime getTimeScheme(int layer)
	{
		return timeSchemes[layer]; 
	}
	
	public boolean hasDetailInfos(int layer)
	{
		return context.getController().hasKey("LOCATION_LAYER_GROUP_DETAILINFOS_" + (layer+1));
	}
	
	public boolean isDetailMode(int layer)
	{
		return detailModes[layer] != null?detailModes[layer] : false;
	}
	
	/**
	 * Updates memory first, then stores one byte (1 or 0) under "detailmode"+layer, the key the
	 * constructor reads back.
	 */
	public void setDetailMode(int layer, boolean detailMode)
	{
		// Wert merker
		detailModes[layer] = detailMode;
		
		// Persistieren
		RecordStoreCache.getInstance(context,"mobilitymapsettings").put("detailmode" + layer, 
				new byte[]{detailMode?(byte)1:(byte)0});
	}
	
	/**
	 * Returns null rather than an image that reports itself broken.
	 */
	public CachedImage loadLocation(int itemIndex)
	{
		CachedImage img = new CachedImage(context, getItemUrl(itemIndex));
		return img.isBroken() ? null : img;
	}
	
	/**
	 * Type 3 is the type parsePois gives to POIs. Such locations match only poi-only items and
	 * need an exact category, while other locations match non-poi items and may also match by bit
	 * containment. The first fitting item in configuration order wins.
	 */
	public CachedImage findItemFor(Location2 loc)
	{
		// Qualifizierer fuer Mast/Stop bestimmen
		boolean isMast    = loc.getType() == 3;
		int category      = loc.getAccuracy();
		boolean multiFlag = !isMast;
		
		// Passenden Punkt suchen
		int itemCount = getItemCount();
		for(int i = 0; i<itemCount; i++)
		{
			// Passt der Eintrag?
			if(!(isMast == isPoiOnly(i) &&
		         matchesCategory(i, category, multiFlag))) continue;
			
			// Bild laden
			return loadLocation(i);
		}
		
		// kein Ergebnis
		return null;
	}
}
