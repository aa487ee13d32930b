/*
 * Holds the connections that match a ConnectionRequest, built either by a ConnectionScanner over
 * the server's binary result data or from a ready Vector of JourneySections. Both constructors set
 * the start and end times. Element access and counts go to the scanner when one exists, and to the
 * vector otherwise. Only the scanner path records the calculation time sent with the data and lets
 * addTrip search further from a given time.
 */
package de.talnolor.main;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Results from the ConnectionScanner that match ConnectionRequest.
 */
public final class LocalConnections implements TripModel
{
	private ConnectionRequest request;
	private TalnolorBinaryData queryData;
	private TalnolorDateTime calcTime;
	
	private TalnolorDateTime startTime;
	private TalnolorDateTime endTime;
	
	private int lastIndex = -1;
	private int firstIndex = -1;
	
	private ConnectionScanner builder;
	private Vector items;

	/**
	 * @param req The request to filter/build on.
	 * @param data The result data returned by the server.
	 * @param minTime Used as start time if it is earlier than the earliest result.
	 */
	public LocalConnections(ConnectionRequest req, DirectRequestData data, TalnolorDateTime minTime)
	{
		if (!(data instanceof TalnolorBinaryData))
			throw new IllegalArgumentException("no query data format");
		
		request = req;
		// Every other DirectRequestData type is rejected above, so this cast cannot fail.
		queryData = (TalnolorBinaryData)data;
		calcTime = new TalnolorDateTime();
		Hashtable nvs = queryData.getGeneralNamedValues();
		
		// calcTime keeps its default-constructed value when the named value is absent or fails to
		// parse.
		if (nvs != null && nvs.containsKey("SOT.CalcTime"))
		{
			try
			{
				calcTime = TalnolorDateTime.parseIso8601((String)nvs.get("SOT.CalcTime"));
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
		
		if (req.isDeparture())
		{
			// The scanner mode is 1 for departure requests and 3 for all others.
			builder = new ConnectionScanner(queryData, 1);
		}
		else
		{
			builder = new ConnectionScanner(queryData, 3);
		}
		
		startTime = builder.getEarliest();
		// Times are compared by getMinutes: an earliest result at 480 and a minTime of 450 give a
		// startTime of 450.
		if (minTime != null && minTime.getMinutes() < startTime.getMinutes())
			startTime = minTime;
			
		endTime = builder.getLatest();
	}
	
	public LocalConnections(ConnectionRequest req, Vector conn)
	{
		request = req;
		items = conn;
		
		// A null or empty vector leaves startTime and endTime null. Otherwise they come from the
		// first and last entries, using each entry's day offset and its planned time at index 0.
		if (items != null && items.size() > 0)
		{
			startTime = TalnolorDateTime.fromDateAndHhmm(((JourneySections)items.elementAt(0)).getDayOffset(), ((JourneySections)items.elementAt(0)).getPlannedTime(0));
			endTime = TalnolorDateTime.fromDateAndHhmm(((JourneySections)items.elementAt(items.size()-1)).getDayOffset(), ((JourneySections)items.elementAt(items.size()-1)).getPlannedTime(0));
		}
	}
	
	@Override
	public ConnectionRequest getRoute()
	{
		return request;
	}

	@Override
	public TalnolorDateTime getNextTrip()
	{
		return startTime;
	}

	@Override
	public TalnolorDateTime getCurrentTrip()
	{
		return endTime;
	}

	@Override
	public JourneySections getElementAt(int i)
	{
		if (builder != null)
			return builder.getResult(i);
		else if (items != null)
			return (JourneySections)items.elementAt(i);
		else
			return null;
	}

	@Override
	public int getCount()
	{
		if (builder != null)
			return builder.getResultCount();
		else
		if (items != null)
			return items.size();
		else
			return 0;
	}

	@Override
	public synchronized boolean addTrip(TalnolorDateTime tops)
	{
		return builder.searchFrom(tops);
	}
	
	@Override
	public TalnolorDateTime getPreviousTrip()
	{
		return calcTime;
	}
	
	@Override
	public void setAnchorTime(TalnolorDateTime anchorTime)
	{
		// Like minTime in the constructor: it moves the start only if it is earlier.
		if (anchorTime != null && (startTime == null || anchorTime.getMinutes() < startTime.getMinutes()))
			startTime = anchorTime;
	}

	@Override
	public DirectRequestData getData()
	{
		return queryData;
	}
}
