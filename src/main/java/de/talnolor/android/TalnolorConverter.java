package de.talnolor.android;

import de.talnolor.framework.OfflinePlans;
import de.talnolor.handle.Platform;
import de.talnolor.handle.Station;
import de.talnolor.handle.Stop;
import de.talnolor.main.JourneyFilter;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;

import java.util.Vector;

/**
 * Converters between the HKI data and the format of the generic frontend.
 *
 */
public class TalnolorConverter
{
	/**
	 * Converts a date handle into a day number. The zone field is the day, the level field
	 * is the month starting at 1 and the capacity is the year.
	 */
	public static int encodeDate(Station t)
	{
		TalnolorDateTime time=new TalnolorDateTime();
		
		// Field 2 counts months from 0, so the handle's 1-based month is shifted down by one.
		time.setField(5, t.getZone());
		time.setField(2, t.getLevel()-1);
		time.setField(1, t.getCapacity());
		
		return time.getDaysSince1980();
	}

	/**
	 * Converts a time handle into an integer, or -1 if it is null.
	 */
	public static int encodeTime(Platform time)
	{
		// The track is added to the sector times 100 and the number times 2400. For example,
		// sector 8, track 30 and number 1 give 2830. StopEntry.matches compares modulo 2400, which
		// drops the number part.
		return (time==null ? -1 : time.getSector()*100+time.getTrack()+time.getNumber()*2400);
	}

	/**
	 * Reads the text of the given handle and closes it.
	 *
	 * @param l  is the text handle.
	 * @return the text.
	 */
	public static String decodeString(de.talnolor.handle.Location2 l)
	{
		// The handle is closed after it is read, so callers must not use it again.
		String value=l.getLabel(-2);
		l.close();
		
		return value;
	}
	

	/**
	 * Creates a text handle from the given string.
	 * 
	 * @param name  is the text.
	 * @return the text handle.
	 */
	public static de.talnolor.handle.Location2 encodeString(String name)
	{
		return new de.talnolor.handle.Location2(name, -2);
	}
	
	
	/**
	 * Turns a date into a date handle with the packed value day*1000000 + month*10000 + year.
	 * 
	 * @param date  is the date to convert.
	 * @return the date handle.
	 */
	public static Station decodeDate(TalnolorDateTime date)
	{
		// Only the day product is cast to long after an int multiply. For example, day 5, month
		// field 2 and year 2020 give 5032020.
		long packed = (long)(date.getField(5) * 1000000) 
			 + (date.getField(2)+1) * 10000
			 + date.getField(1);
		
		return new Station(packed);
	}

	
	/**
	 * Turns the time of the given date into a time handle.
	 */
	public static Platform decodeTime(TalnolorDateTime hhmm)
	{
		// The hhmm value is scaled by 100.
		return new Platform(hhmm.getHhmm() * 100);
	}
	
	
	/**
	 * Turns the time of the given date into the handle of a time handle (see decodeTime).
	 */
	public static Long toKernelTime(TalnolorDateTime dateTime)
	{
		return decodeTime(dateTime).getHandle();
	}
	
	
	/**
	 * Turns a product mask into a product filter handle; a '1' at position i sets bit i.
	 */
	public static Station toProductFilter(String mask)
	{
		long bits = 0;
		for (int i = 0; i < mask.length() && i < 64; i++)
			if (mask.charAt(i) == '1') bits |= 1L << i;
		return new Station(bits);
	}
	
	
	/**
	 * A journey filter restricts no products, so its product filter handle is the default one.
	 */
	public static Station toProductFilter(JourneyFilter filter)
	{
		return new Station();
	}
	
	
	/**
	 * A journey filter restricts no attributes, so its attribute filter handle is the default one.
	 */
	public static Platform toAttributeFilter(JourneyFilter filter)
	{
		return new Platform();
	}
	
	
	/**
	 * Finds the stop for a station location. 
	 * 
	 * @param l  is the location, may be null.
	 * @return the stop if it has the same name or the same coordinates as the location, else null. 
	 */
	public static Stop matchToLocation(Location2 l)
	{
		if (l==null) return null;
		// Only locations of type 1 are looked up; any other type returns null.
		if (l.getType()!=1) return null;
		
		Stop s=new Stop(l.getNumericId());

		//check if the matched location has the same name or same coordinates
		if (l.getName().equals(TalnolorConverter.decodeString(s.getLocation())) || 
				(l.getOriginX()==s.getLatitude() && l.getOriginY()==s.getLongitude())) 
			return s;
		
		return null;
	}

	
	/**
	 * Turns a stop into a location with the stop's name, identifier and coordinates.
	 *  
	 * @param m  is the stop object whose name and coordinates are used.
	 * @return a location of type 1.
	 */
	public static Location2 locationToMatch(Stop m)
	{
		de.talnolor.handle.Location2 l=m.getZone();
		int t=m.getKind();

		Location2 location=new Location2(TalnolorConverter.decodeString(l), (int)m.getIndex(), (int)m.getLatitude(), (int)m.getLongitude());
		location.setType(1);
		
		// A negative kind leaves the location's accuracy unchanged.
		if (t>=0) location.setAccuracy(t);
		return location;	
	}

	
	/**
	 * Checks if a lookup of the stop's identifier returns exactly this stop.
	 */
	public static boolean matchesLocationId(Stop m)
	{
		int id=(int)m.getIndex();
		
		Location2 q=new Location2(Integer.toString(id));
		q.setType(1);
		Vector<Location2> req=OfflinePlans.lookupLocations(q, 1);

		// The check fails if the lookup returns zero or several locations, even if one of them has
		// the id.
		if (req.size()==1) 
		{	if (req.firstElement().getNumericId()==id) return true;
		}

		return false;
	}

}
