/*
 * Runs on a background thread to fetch map locations for every location layer group that has at
 * least one enabled item. For each group it builds the request URL from configuration
 * placeholders, the two corner snapshots and any chosen time scheme. It then downloads the
 * response, turns its "stops" or "pois" array into Location2 objects and hands them to the
 * listener with allLoaded false. After the last group it calls the listener once with null and
 * true. The cancelled flag, set from another thread through cancel, is checked between steps so
 * that a replaced task stops reporting.
 */
package de.talnolor.android.detail;

import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class LocationLayerLoadTask implements Runnable 
{
	final LocationLayerLoader owner;
	private LocationLayerConfig config;
	private StopListener listener;
	private ItemSnapshot[] corners;
	/**
	 * volatile so that a cancel issued from another thread is seen by the worker thread.
	 */
	private volatile boolean cancelled;
	private int combineMode;
	
	public LocationLayerLoadTask(LocationLayerLoader o, StopListener listener, ItemSnapshot[] corners, int combineMode)
	{
		// Objekt merken
		owner          = o;
		config 		   = LocationLayerConfig.getInstance(owner.context);
		this.listener  = listener;
		this.corners   = corners;
		this.combineMode = combineMode;
	}
	
	/**
	 * Once cancelled, the task returns at its next check without the final onLoaded(null, true),
	 * so the listener hears of completion only from a task that finishes. The listener is called
	 * on this worker thread.
	 */
	@Override
	public void run() 
	{
		// Anzahl der Gruppen holen
		int layers = config.getGroupCount();
		
		// Task zum lesen der URLs
		HttpRequestTask readTask = new HttpRequestTask(owner.context);
		
		// Alle Gruppen abfragen
		for(int i=0; i<layers; i++)
		{
			// Abbruch pruefen
			if(cancelled) return;
		
			// Layer aktiv?
			if(config.isGroupNoneEnabled(i)) continue;
			
			// A network or JSON failure drops only this group; the loop goes on and the final
			// callback still fires.
			try 
			{
				// Url aufruf
				String url = buildUrl(i);
			
				// Inhalt lesen und verarbeiten
				byte[] content = readTask.fetch(url);
				
				// Abbruch pruefen
				if(cancelled) return;
				
				// Verarbeiten
				Vector<Location2> locations = parseResponse(content,i);
				
				// Abbruch pruefen
				if(cancelled) return;
				
				// Ergebnis melden
				listener.onLoaded(locations, false);			
			} 
			catch (TalnolorException talnolorException) 
			{
			} catch (JSONException e) 
			{
			}
		}  
		
		// Beenden
		listener.onLoaded(null, true);			
	}
	
	/**
	 * Fills the placeholders of LOCATION_LAYER_GROUP_JSON_URL_n, where n is layer+1. These are a
	 * fixed limit of 100 locations, the category sum and category list of the group's enabled
	 * items, and a bounding box.
	 */
	private String buildUrl(int layer)
	{
		// Basisurl ermitteln
		String url = owner.context.getController().getConfig("LOCATION_LAYER_GROUP_JSON_URL_" + (layer+1));
		
		// Parameter eintragen
		url = url.replace("{maximumNumberOfLocations}","100");
		url = url.replace("{stopclass}",""+LocationLayerConfig.getInstance(owner.context).getEnabledCategorySum(layer));
		url = url.replace("{poicategories}",LocationLayerConfig.getInstance(owner.context).getEnabledCategories(layer));

		// Taking min and max over the two corners makes the box independent of corner order;
		// {minx} and {maxx} come from getHeight, and {miny} and {maxy} from getWidth.
		url = url.replace("{minx}",
				""+Math.min(corners[0].getHeight(),corners[1].getHeight()));
		url = url.replace("{maxy}",
				""+Math.max(corners[0].getWidth(),corners[1].getWidth()));
		url = url.replace("{maxx}",
				""+Math.max(corners[0].getHeight(),corners[1].getHeight()));
		url = url.replace("{miny}",
				""+Math.min(corners[0].getWidth(),corners[1].getWidth()));
		// combinemode is "1" when combineMode is at least the configured mast zoom, otherwise "2";
		// without a LOCATION_LAYER_MAST_ZOOM key the threshold is 0.
		url = url.replace("{combinemode}", combineMode >= config.getMastZoom()?"1":"2");
		
		// ist zeitauswahl gegeben
		if(config.hasTimeScheme(layer) && 
		   owner.context.getController().hasKey("LOCATION_LAYER_GROUP_TIME_SCHEME_" + (layer+1)))
		{
			// Zeitschema anhaengen und eintragen
			TalnolorDateTime schema = config.getTimeScheme(layer);
			// The time part is appended only when a scheme was set in memory and the config
			// defines its URL fragment; the fragment's own {date} and {time} placeholders are
			// filled afterwards.
			String urlSchema = owner.context.getController().getConfig("LOCATION_LAYER_GROUP_TIME_SCHEME_"+(layer+1));
			url += urlSchema;
			// Builds year, month and day digits: the month field gets 1 added, and month and day
			// are padded to two digits, so a month value of 2 and day 5 give "03" and "05".
			url = url.replace("{date}",
		               	""+schema.getField(Calendar.YEAR)+
		               	(schema.getField(Calendar.MONTH)+1<10?"0"+
		               	    (schema.getField(Calendar.MONTH)+1):""+(schema.getField(Calendar.MONTH)+1))+
		               		(schema.getField(Calendar.DAY_OF_MONTH)<10?"0"+schema.getField(Calendar.DAY_OF_MONTH)
		               			:""+schema.getField(Calendar.DAY_OF_MONTH)));
			url = url.replace("{time}", schema.formatShortTime());
		}
	
		// Server ermitteln
		url = ConfigResolver.applyLanguage(owner.context,url);

		// Ergebnis liefern
		return url;
	}
	
	/**
	 * Returns an empty vector for null content or when the root object has neither array. "stops"
	 * is checked first, so a response holding both is read as stops.
	 */
	private Vector<Location2> parseResponse(byte[] content, int group) throws JSONException
	{
		// Ergebnis erzeugen
		Vector<Location2> res = new Vector<Location2>();
		if(content == null) return res;
		
		// Json parsen
		JSONTokener tokener = new JSONTokener(TalnolorUtils.bytesToString(content));
		JSONObject rootObject = (JSONObject)tokener.nextValue();

		// Aktuelle Daten holen
		JSONArray stops;
		if((stops = rootObject.optJSONArray("stops")) != null)
		{
			// Stops lesen
			parseStops(res,stops,group);
		}
		else if((stops = rootObject.optJSONArray("pois")) != null)
		{
			// Pois lesen
			parsePois(res,stops);
		}
		
		return res;

	}
	
	/**
	 * Every POI becomes a type 3 location, which findItemFor later pairs with poi-only items, and
	 * its poiclass goes into the accuracy field that findItemFor reads as the category. name and
	 * tupelId are required, so a POI missing either throws and run drops the whole group, while
	 * webviewURL may be absent.
	 */
	private void parsePois(Vector<Location2> locations, JSONArray pois) throws JSONException
	{
		// Alle POIs lesen
		int count = pois.length();
		for(int i = 0; i < count; i++)
		{
			// Location erzeugen
			Location2 item = new Location2();
			
			// Json evaluieren
			JSONObject poi = pois.getJSONObject(i);
				
			// Eintraege auslesen
			item.setOriginX(readInt(poi,"x"));
			item.setOriginY(readInt(poi,"y"));
			item.setName(poi.getString("name"));
			item.setType(3);
			item.setPlace(poi.optString("webviewURL"));
			item.setSerialized(poi.getString("tupelId"));
			item.setAccuracy(readInt(poi, "poiclass"));
			
			// Location eintragen
			locations.add(item);
		}
	}
	
	/**
	 * Each stop is a positional array: [0] x, [1] y, [2] priority, [3] name, [4] and [5] line
	 * range, [6] product classes, and [7] lines whose [1] is the line name and [2] its product
	 * code. Entries are read from index 1 on, so element 0 never becomes a location.
	 */
	private void parseStops(Vector<Location2> locations, JSONArray stops, int group) throws JSONException
	{
		// Alle Halzstellen lesen
		int count = stops.length();
		for(int i = 1; i< count; i++)
		{
			// Location erzeugen
			Location2 item = new Location2();
			
			// Json evaluieren
			JSONArray stop = stops.getJSONArray(i);
			
			// Eintraege auslesen
			int x = readInt(stop,0);
			item.setOriginX(x);
			int y = readInt(stop,1);
			item.setOriginY(y);
			int prio = readInt(stop,2);
			// Priority is 1 unless the group is in detail mode; then a value above 5 gives 3,
			// exactly 5 gives 2 and below 5 gives 1, so 7 maps to 3.
			item.setPriority((config.isDetailMode(group))?prio > 5? 3 : prio == 5? 2 : 1 : 1);
			String name = stop.getString(3);
			item.setName(name);
			item.setType(1);

			int lineStart = readInt(stop,4);
			int lineEnd   = readInt(stop,5);
			
			// Prodklassen lesen
			HashMap<Long,List<String>> prodclasses = new LinkedHashMap<Long,List<String>>();
			JSONArray stopPordClasses = stop.getJSONArray(6);
			for(int j=0; j<stopPordClasses.length(); j++)
				prodclasses.put(stopPordClasses.getLong(j), new LinkedList<String>());
			// The first listed product class becomes the accuracy that findItemFor uses as the
			// category; with an empty list the accuracy is left unset.
			if(stopPordClasses.length() > 0)
				item.setAccuracy(stopPordClasses.getInt(0));
			JSONArray lines = stop.getJSONArray(7);
			for(int j=0; j<lines.length(); j++)
			{
				// Produktklasseninformationen lesen
				JSONArray line = lines.getJSONArray(j);
				long prodCode = line.getLong(2);
				
				// Aktuelle Prodklasse bestimmen
				List<String> linesPerCat = prodclasses.get(prodCode);
				if(linesPerCat == null) 
					linesPerCat = new LinkedList<String>();
				
				// Linie hinzufuegen und speichern
				linesPerCat.add(line.getString(1));
				prodclasses.put(prodCode, linesPerCat);
			}
			
			// Attribute aufbauen
			Object[][] attributes = new Object[prodclasses.size()][];
			int k = 0;
			for(Long prodClass: prodclasses.keySet())
			{
				// Listendaten ergaenzen
				List<String> lineList = prodclasses.get(prodClass);
				attributes[k] = new Object[lineList.size()+1];
				attributes[k][0] = prodClass;
				int line = 1; for(String lineName: lineList)
					attributes[k][line++] = lineName;
				k++;
			}
			item.setAttributes(attributes);
			// Encodes name, coordinates and the line range as @-separated key=value pairs, with U
			// taking lineEnd and L taking lineStart.
			item.setSerialized("A=1@O=" + name + "@X=" + x + "@Y=" + y + "@U=" + lineEnd + "@L=" + lineStart + "@");
			
			// Location eintragen
			locations.add(item);
		}
	}
	
	/**
	 * optInt returns Integer.MAX_VALUE as a marker when it cannot give an int; the value is then
	 * read as a string and parsed, and a non-numeric one becomes a JSONException. A genuine value
	 * of Integer.MAX_VALUE also takes this second path.
	 */
	private int readInt(JSONObject object, String name) throws JSONException
	{
		// Wert lesen
		int res = object.optInt(name,Integer.MAX_VALUE);
		if(res == Integer.MAX_VALUE)
		{
			// Null bzw. nicht numeric?
			String str = object.getString(name);

			// Umwandeln
			try
			{ res = Integer.parseInt(str); }
			catch(NumberFormatException nfe)
			{ throw new JSONException("error does not exist"); }
		}
		
		// Wert zurickgeben
		return res;
	}
	
	/**
	 * Same approach as the object variant, applied to a positional array entry.
	 */
	private int readInt(JSONArray object, int index) throws JSONException
	{
		// Wert lesen
		int res = object.optInt(index,Integer.MAX_VALUE);
		if(res == Integer.MAX_VALUE)
		{
			// Null bzw. nicht numeric?
			String str = object.getString(index);

			// Umwandeln
			try
			{ res = Integer.parseInt(str); }
			catch(NumberFormatException nfe)
			{ throw new JSONException("error does not exist"); }
		}
		
		// Wert zurickgeben
		return res;
	}
	
	
	/**
	 * Only sets the flag; a fetch already in progress runs on, and its result is dropped at the
	 * next check.
	 */
	public void cancel()
	{
		cancelled = true;
	}
}
