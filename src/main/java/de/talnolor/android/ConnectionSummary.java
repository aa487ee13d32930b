package de.talnolor.android;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.JourneyListModel;
import de.talnolor.framework.ListItem;
import de.talnolor.handle.Journey;
import de.talnolor.handle.LegRef;
import de.talnolor.handle.Platform;
import de.talnolor.handle.Product;
import de.talnolor.handle.Profile;
import de.talnolor.handle.Route;
import de.talnolor.handle.RouteRef;
import de.talnolor.handle.Stop;
import de.talnolor.handle.StopRef;
import de.talnolor.handle.Ticket;
import de.talnolor.main.Location2;
import de.talnolor.main.TrainInfoBuilder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class to aggregate important information about a connection. This includes the times of departure
 * and arrival, the start and destination station, the list of stops and a list of bindings with prices.  
 *
 */
public class ConnectionSummary
{
	//-------------------------------------------------------------------------------------------------------------
	//
	// Methods
	//

	public int getMode()
	{
		// The mode is 2 for profiles and legs; for a journey it is derived from its count in the
		// constructor.
		return mode;
	}
	
	/**
	 * Returns the number of entries. 
	 */
	public int getEntryCount()
	{
		return entries.size();
	}
	 
	/**
	 * Returns one of the entries as aggregated by {@link #addEntry(int, int, String, String, int) addEntry}.
	 */
	public String getEntry(int entry)
	{
		return entries.get(entry);
	}
	
	/**
	 * Returns the start value of the summarized connection as encoded by
	 * {@link TalnolorConverter#encodeTime(Platform)}; it is 0 for profiles and legs.
	 */
	public int getStartDate()
	{
		return startDate;
	}
	
	/**
	 * Returns the departure time at the first stop, or 0 if there is no first stop.
	 */
	public int getFirstTime()
	{
		// The value is -1 when the stop exists but no departure time was read.
		return (firstStop==null) ? 0 : firstStop.getDepartureTime();
	}
	
	/**
	 * Returns the arrival time at the last stop, or 0 if there is no last stop.
	 */
	public int getLastTime()
	{
		return (lastStop==null) ? 0 : lastStop.getArrivalTime();
	}
	
	/**
	 * Returns the numeric identifier of the stop at the first index.
	 */
	public int getFirstLocationId()
	{
		// This throws if the stop list is empty or the first index is still -1 after a failed
		// match.
		return stops.get(firstIndex).getLocation().getNumericId();
	}
	
	/**
	 * Returns the name of the connection's origin. It is suitable for user dialogs.
	 */
	public String getFirstName()
	{
		return (firstStop==null || firstStop.getLocation()==null) ? "---" : firstStop.getLocation().getName();
	}	

	/**
	 * Returns the coordinates of the connection's origin as an array [x, y], or null if unknown.
	 */
	public int[] getFirstCoords()
	{
		return (firstStop==null || firstStop.getLocation()==null) ? null : new int[] {firstStop.getLocation().getOriginX(), firstStop.getLocation().getOriginY()};
	}	

	/**
	 * Returns the numeric identifier of the stop at the last index.
	 */
	public int getLastLocationId()
	{
		// This throws if no match set the last index, where it stays -1, or if the stop list is
		// empty.
		return stops.get(lastIndex).getLocation().getNumericId();
	}
	
	/**
	 * Returns the name of the connection's destination. It is suitable for user dialogs.
	 */
	public String getLastName()
	{
		return (lastStop==null || lastStop.getLocation()==null) ? "---" : lastStop.getLocation().getName();
	}	

	/**
	 * Returns the coordinates of the connection's destination as an array [x, y], or null if unknown.
	 */
	public int[] getLastCoords()
	{
		return (lastStop==null || lastStop.getLocation()==null) ? null : new int[] {lastStop.getLocation().getOriginX(), lastStop.getLocation().getOriginY()};
	}	

	/**
	 * Returns the second name of the stop at the first index.
	 */
	public String getFirstStopName()
	{
		return stops.get(firstIndex).getSecondName();
	}	

	/**
	 * Returns the name of the stop at the last index.
	 */
	public String getLastStopName()
	{
		return stops.get(lastIndex).getName();
	}	
	
	/**
	 * Reads the tickets of all segments of the six segment kinds and passes their binding,
	 * price and code to {@link #addEntry(int, int, String, String, int) addEntry}.
	 */
	private void loadEntries(Journey connection)
	{	int kinds[]={0, 1, 2, 3, 4, 5};
		
		for (int k=0; k<kinds.length; k++)
		{	int kind=kinds[k];
			
			// The segment handle is closed after each entry, but the ticket strings are already
			// closed by decodeString.
			for (int e=0; e<connection.getTransfers(kind); e++)
			{	Product product=connection.getSegment(kind, e);
				Ticket ticket=product.getProduct();
				String price=TalnolorConverter.decodeString(ticket.getPrice());
				
				addEntry(kind, e, TalnolorConverter.decodeString(ticket.getSeat()), price, ticket.getCode());
				product.close();
			}		
		}		
	}


	/**
	 * Adds an entry. The first segment of kinds 3, 2 and 1 sets the description, the header text
	 * and the subtitle instead.
	 * 
	 * @param kind  is the segment kind
	 * @param leg  is the index of the segment
	 * @param binding  is the binding
	 * @param price  is the price
	 * @param code  is the code stored for the binding
	 */
	public void addEntry(int kind, int leg, String binding, String price, int code)
	{
		// Only the first segment of kinds 1 to 3 is diverted; later segments of those kinds become
		// ordinary entries.
		if (leg==0)
		{
			if (kind==3)
			{
				description=price;
				return;
			}
			if (kind==2)
			{
				headerText=price;
				return;
			}

			if (kind==1)
			{
				subtitle=price;
				return;
			}
		}

		// Entries need both a binding and a price; an empty price is shown as "???".
		if ((binding!=null) && (price!=null))
		{
			String displayPrice=price;
			if (displayPrice.equals("")) displayPrice="???";
			
			entries.add(binding+" - "+displayPrice);
			
			if (extras==null)
				extras=new Hashtable<String, Integer>();
			// A repeated binding adds a second entry line but overwrites the code stored for it.
			extras.put(binding, code);
		}
	}
	


	/**
	 * Loads the basic information about the connection: the mode, the origin and destination,
	 * the start value, the entries and the stop list.
	 * 
	 * @param connection  is the connection to summarize. 
	 */
	public ConnectionSummary(Journey connection)
	{
		//in order to return a value, we need to load all 
		//the information when creating the object.
		
		switch (connection.getCount())
		{	case 2:    mode=2;
				       break;
			
			case 1:    mode=3;
                       break;
          
			case 0:    mode=1;
		               break;
			
			default:   mode=0;
		}
		
		//start and end location
		Route location=connection.getOrigin();
		// Each handle is closed right after the stop entry copies its data, so the entry must not
		// keep the handle.
		firstStop=new StopEntry(location);
		location.close();

		location=connection.getDestination();
		lastStop=new StopEntry(location);
		location.close();

		//start value
		Platform time=connection.getFare();
		startDate=TalnolorConverter.encodeTime(time);
		time.close();
		
		//entries
		entries=new ArrayList<String>();
		// The entries are loaded before the stops, which makes the header, subtitle and
		// description fields ready before matching.
		loadEntries(connection);

		//stop list 
		stops=new ArrayList<StopEntry>();
		// The stop list must exist before loadConnections, because loadStops appends to it.
		loadConnections(connection);
	}

	
	/**
	 * Builds a summary for one line of the given profile and matches the profile's stop
	 * against its stop list.
	 * 
	 * @param profile  is the profile list to summarize.
	 * @param leg  is one of the profile lines.
	 */
	public ConnectionSummary(Profile profile, int leg)
	{
		mode=2;
		
		//get the first location 
		Stop location=profile.getStop(leg);
		firstStop=new StopEntry(location);
		location.close();		

		boolean enabled=profile.isEnabled();
		if (enabled)
		{	//departure
			// The first call is overwritten by the second, so only the time value stays in the
			// departure time.
			firstStop.setDepartureTime(TalnolorConverter.encodeDate(profile.getDestination(leg))); 

			Platform time=profile.getPlatform(leg);
			firstStop.setDepartureTime(TalnolorConverter.encodeTime(time));	
			
			time.close();
		}
		else
		{	//arrival
			firstStop.setArrivalTime(TalnolorConverter.encodeDate(profile.getDestination(leg))); 

			Platform time=profile.getPlatform(leg);
			firstStop.setArrivalTime(TalnolorConverter.encodeTime(time));

			time.close();			
		}
		
		// A profile has no start value, so getStartDate returns 0.
		startDate=0;
		
		entries=new ArrayList<String>();
		stops=new ArrayList<StopEntry>();
		
		subtitle=TalnolorConverter.decodeString(profile.getOrigin(leg));

		description=TalnolorConverter.decodeString(profile.getLocation(leg));
		
		//load the stops of the route
		StopRef s=profile.getRoute(leg);
		if (s.isValid()) loadStops(s);
	
		// The route reference is released even when it is invalid and no stops were loaded.
		s.release();

		//
		//----------------------------------------
		// match the stop of the profile against the stop list
		//
		firstIndex=0;
		// Without a match, the first or last index keeps these defaults, covering the whole stop
		// list. An empty list gives a last index of -1.
		lastIndex=stops.size()-1;
		
		int index=0;
		// An enabled profile matches on departure to set the first index; otherwise it matches on
		// arrival to set the last index. Only the first match counts.
		for (StopEntry violation : stops)
		{	if (enabled)
			{	if (firstStop.matches(violation, false, true)) 
				{	firstIndex=index;
					break;
				}
			}
			else if (firstStop.matches(violation, true, false)) 
			{	lastIndex=index;
				break;
			}

			index++;
		}
	}


	/**
	 * Creates a summary from a leg. The first and last stops are the ends of its stop list.
	 * 
	 * @param leg  is the leg containing the route
	 * @param index  is the index inside of the leg reference
	 */
	public ConnectionSummary(LegRef leg, int index, boolean bookmarked)
	{
		mode=2;

		firstStop=null;
		lastStop=null;
		startDate=0;
		
		entries=new ArrayList<String>();		
		stops=new ArrayList<StopEntry>();


		subtitle=TalnolorConverter.decodeString(leg.getTo(index));
		description=TalnolorConverter.decodeString(leg.getFrom(index));
		
		//load the stops of the route
		StopRef s=leg.getTrip(index);
		if (s.isValid()) loadStops(s);
		s.release();

		firstIndex=0;
		lastIndex=stops.size()-1;

		// For a leg the ends of the stop list are the first and last stop, so the names and times
		// come from the route itself.
		firstStop=(stops.isEmpty() ? null : stops.get(0));
		lastStop=(stops.isEmpty() ? null : stops.get(stops.size()-1));
		
		this.fuzzyMatch=bookmarked;
	}
	

	/**
	 * Returns the header text.
	 */
	public String getHeaderText()
	{
		return headerText;
	}


	/**
	 * Returns the subtitle or, if it is empty, the name of the destination.
	 */
	public String getSubtitle()
	{
		// An empty subtitle falls back to the destination name, which is "---" when there is no
		// last stop.
		return ((subtitle!=null && !subtitle.equals("")) ? subtitle : getLastName());
	}


	/**
	 * Returns the description.
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Returns the index of the first matched stop.
	 */
	public int getFirstIndex()
	{
		return firstIndex;
	}
	
	/**
	 * Returns the index of the last matched stop.
	 */
	public int getLastIndex()
	{
		return lastIndex;
	}

	/**
	 * Returns the remark read together with the stop list.
	 */
	public String getRemark()
	{
		return remark;
	}

	/**
	 * Converts the stop list into a list of rows.
	 *
	 * @param app  is the AppContext used to build the rows.
	 * @param model  is the list model passed to each row.
	 * @param column  is passed to each row.
	 * @return a new list with one row per stop.
	 */
	public Vector<ListItem> toResults(AppContext app, JourneyListModel model, int column)
	{
		Vector<ListItem> displays=new Vector<ListItem>();
		
		for (int c=0; c<stops.size(); c++)
		{
			StopEntry s=(StopEntry)stops.get(c);
			Location2 l=s.getLocation();
			String second=((s.getSecondName()==null || s.getSecondName().equals("")) ? s.getName() : s.getSecondName());
			
			int identifier=l.getNumericId();
			// The first and last location ids are read for every row, so a failed match with an
			// index of -1 throws here.
			ListItem station=TrainInfoBuilder.buildConnectionRow(app, identifier, l.getName(), s.getArrivalTime(), s.getDepartureTime(), "", "", second, "", "", getFirstLocationId(), getLastLocationId(), model, column, fuzzyMatch, false);
			displays.add(station);			
		}
		
		return displays;
	}
	
	
	/**
	 * Returns the coordinates of all stops in the connection.
	 * 
	 * @param model  is the model
	 * @param field  is the field in the model
	 * @return a list of coordinate pairs [x, y].
	 */
	public Vector<int[]> getCoordinates(JourneyListModel model, int field)
	{
		Vector<int[]> positions=new Vector<int[]>();
		
		for (int c=0; c<stops.size(); c++)
		{
			StopEntry s=(StopEntry)stops.get(c);
			Location2 l=s.getLocation();
			// One pair is added per stop in list order; the model and field are not used.
			positions.add(new int[] { l.getOriginX(), l.getOriginY()});
		}
		
		return positions;
	}

	public StopEntry getStop(int index)
	{
		return stops.get(index);
	}

	
	/**
	 * Reads the remark and appends all stops of the route to the stop list.
	 * 
	 * @param route  points to the stops.
	 */
	private boolean loadStops(StopRef route)
	{
		remark=TalnolorConverter.decodeString(route.getStop());
		
		//read the stops
		RouteRef layout=new RouteRef(route);
		// If the layout cannot be rebuilt, no stops are added, but the remark is still read.
		if (layout.rebuildLayout())
		{
			// The loop bound is read once from isSelectable before the loop starts.
			for (int e=0, m=layout.isSelectable(); e<m; e++)
			{	Route location=layout.build(e);
				stops.add(new StopEntry(location));				
				location.close();
			}
		}

		layout.release();
		
		return true;
	}
	private boolean fuzzyMatch;
	
	
	/**
	 * This looks for a run of consecutive stops that matches the legs of the connection one by
	 * one. The first matching stop sets the first index, and the stop that matches the last leg
	 * sets the last index.
	 */
	private void loadConnections(Journey connection)
	{
		//get the stops 
		StopRef route=connection.getRoute();
		if (route.isValid()) loadStops(route);
		
		route.release();

		//if we don't have a connection, we don't need to match
		int possible=connection.getDuration();
		// With no legs, both indexes stay -1.
		if (possible<=0) 
		{
			return;
		}
		
		//
		//----------------------------------------
		// match the local stop list against the legs of the connection
		//
		
		int count=0;
		Route location=null;

		for (int p=0; p<stops.size(); p++)
		{	if (location==null)
			{	//get the next leg
				location=connection.getLegAt(count);
			}
			
			if (location==null)
			{	//no leg for this stop, try again with the next one
				// A null leg leaves the location unset, so the next stop asks for the same leg
				// again.
				continue;
			}
				
			//compare the current leg with the local stop
			StopEntry end=new StopEntry(location);
			// The first leg is compared only on departure and the last only on arrival. For
			// example, with three legs the middle leg (count 1) checks both.
			if (end.matches(stops.get(p), count>0, count<possible-1))
			{
				count++;
				
				if (count==1) firstIndex=p;
				if (count==possible)
				{	lastIndex=p;
					return;
				}
			}
			else 
			{	//no match: start over
				// A mismatch resets the run to the first leg. The stop that broke the run is not
				// compared with the first leg again.
				lastIndex=-1;
				firstIndex=-1;
				count=0;
			}
			
			location.close();
			location=null;
		}
	}


	/**
	 * Puts all extras (binding and code) into the given hashtable.
	 */
	public void copyExtrasTo(Hashtable table)
	{
		if (extras!=null)
		{
			Enumeration e=extras.keys();
			while (e.hasMoreElements())
			{
				String binding=(String)e.nextElement();
				// The target table receives every binding; existing keys in it are overwritten.
				table.put(binding, (Integer)extras.get(binding));
			}
		}
		
	}

	//
	//-------------------------------------------------------------------------------------------------------------
	//
	// Attributes
	//

	/**
	 * The summary type: 1, 2 or 3, or 0 for an unknown count.
	 */
	private int mode;
	
	/**
	 * This is the array list of entries aggregated inside of the summary object.
	 */
	private ArrayList<String> entries;

	/**
	 * This is the start value of the connection.
	 */
	private int startDate;
	
	/**
	 * Is the index of the first stop of the summarized connection in the stop list.
	 */
	private int firstIndex=-1;
	private StopEntry firstStop;
	
	/**
	 * Is the index of the last stop of the summarized connection in the stop list.
	 */
	private int lastIndex=-1;
	private StopEntry lastStop;
	
	/**
	 * This stores one Integer for each entry. The key is the binding and the value is its code.
	 */
	private Hashtable extras;
	
	private String headerText;
	private String subtitle;
	
	/**
	 * A list of all stops of the connection with their arrival and departure times.
	 */
	private ArrayList<StopEntry> stops;
	
	/**
	 * The remark is read as part of the stop list.
	 */
	private String remark;
	
	private String description;

}
