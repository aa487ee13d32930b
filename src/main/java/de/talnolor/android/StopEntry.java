package de.talnolor.android;

import de.talnolor.handle.Platform;
import de.talnolor.handle.Route;
import de.talnolor.handle.Stop;
import de.talnolor.main.Location2;

/**
 * A simple class that holds the arrival and departure time plus a stop.
 *
 */
public class StopEntry
{
	//-------------------------------------------------------------------------------------------------------------
	//
	// Instance methods
	//
	
	/**
	 * Creates an object from the given route reference.
	 */
	public StopEntry(Route route)
	{
		Stop stop=route.getStop();
		location=TalnolorConverter.locationToMatch(stop);
		stop.close();

		// Leg 0 becomes the name used for arrival matching, and leg 1 the second name used for
		// departure matching.
		name=TalnolorConverter.decodeString(route.getLeg(0));
		secondName=TalnolorConverter.decodeString(route.getLeg(1));
		
		// Without the flag, the time stays -1.
		if (route.hasFlag(0))
		{	Platform time=route.getPlatform(0);
			arrivalTime=TalnolorConverter.encodeTime(time);
			time.close();
		}

		if (route.hasFlag(1))
		{	Platform time=route.getPlatform(1);
			departureTime=TalnolorConverter.encodeTime(time);
			time.close();
		}
	}

	/**
	 * Creates an object from the given stop without names and times.
	 */
	public StopEntry(Stop stop)
	{
		location=TalnolorConverter.locationToMatch(stop);

		name="";
		secondName="";

		departureTime=-1;
		arrivalTime=-1;
	}

	
	/*
	 * Gets the value of location.
	 *
	 * @return the location
	 */
	public Location2 getLocation() {
		return location;
	}

	
	/*
	 * Gets the value of name, compared against other name fields on arrival.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/*
	 * Sets the value of name.
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	/*
	 * Gets the value of second name, compared against other second names on departure.
	 *
	 * @return the second name
	 */
	public String getSecondName() {
		return secondName;
	}

	/*
	 * Sets the value of second name.
	 *
	 * @param secondName the secondName to set
	 */
	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}


	/*
	 * Gets the arrival time, -1 if not set.
	 *
	 * @return the arrivalTime
	 */
	public int getArrivalTime() {
		return arrivalTime;
	}

	
	/*
	 * Sets the arrival time.
	 *
	 * @param arrivalTime the arrivalTime to set
	 */
	public void setArrivalTime(int arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	
	/*
	 * Gets the departure time, -1 if not set.
	 *
	 * @return the departureTime
	 */
	public int getDepartureTime() {
		return departureTime;
	}

	
	/*
	 * Sets the departure time.
	 *
	 * @param departureTime the departureTime to set
	 */
	public void setDepartureTime(int departureTime) {
		this.departureTime = departureTime;
	}
	

	//-------------------------------------------------------------------------------------------------------------
	//
	// Methods
	//
	
	/**
	 * Compares this entry with another one. Both locations must be set and have the same name.
	 * Times are compared modulo 2400; names are only compared if both are non-empty.
	 * 
	 * @param second  is the entry to compare to.
	 * @param checkArrival  whether the arrival times and names are compared
	 * @param checkDeparture  whether the departure times and second names are compared
	 * @return true if all checked values match.
	 */
	public boolean matches(StopEntry second, boolean checkArrival, boolean checkDeparture)
	{
		boolean identical=true;
		
		// A missing location on either side makes the whole match false, whatever the flags say.
		identical&=(second.getLocation()!=null && this.getLocation()!=null);
		
		//both locations have the same name
		if (identical) identical&=(String.valueOf(second.getLocation().getName())
				.equals(String.valueOf(this.getLocation().getName())));

		if (checkArrival) 
		{
			// The comparison is modulo 2400. An unset time of -1 gives -1, so it matches only
			// another unset time.
			identical&=(second.getArrivalTime()%2400 == this.getArrivalTime()%2400);
			
			//check if the labels match. If both labels are given, the label has
			//to match. If we do not have a tag, we will not veto the match.
			String one=(second.getName()==null || second.getName().length()==0) ? "" : second.getName();
			String two=(this.getName()==null || this.getName().length()==0) ? "" : this.getName();			
			
			// An empty or null name on either side does not prevent a match.
			if (one.length()>0 && two.length()>0)
				identical&=one.equals(two);
		}
		
		if (checkDeparture) 
		{
			identical&=	(second.getDepartureTime()%2400 == this.getDepartureTime()%2400);
			
			//check if the labels match. If both labels are given, the label has
			//to match. If we do not have a tag, we will not veto the match.
			String one=(second.getSecondName()==null || second.getSecondName().length()==0) ? "" : second.getSecondName();
			String two=(this.getSecondName()==null || this.getSecondName().length()==0) ? "" : this.getSecondName();
			
			if (one.length()>0 && two.length()>0)
				identical&=one.equals(two);
		}
		
		return identical;
	}


	//-------------------------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	
	/**
	 * This is the location of the stop.
	 */
	private Location2 location;
	
	/**
	 * These are the names of the stop entry.
	 */
	private String name;
	private String secondName;

	/**
	 * The arrival and departure times, -1 if not set. 
	 */
	private int arrivalTime=-1;
	private int departureTime=-1;
}
