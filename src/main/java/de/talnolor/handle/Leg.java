/*
 * Wraps a Long handle to fetch start, end and platform wrappers, a vehicle as a Station, a track
 * as a Location2 and indexed Journey wrappers. It also reads a distance and an index directly as
 * numbers. Returned handles of 0 become null, and close releases the handle and nulls the field,
 * so the Leg must not be used afterwards.
 */
package de.talnolor.handle;

public class Leg
{
  protected Long handle = null;
  protected boolean ready = false;

  public Platform getStart()
  {
    long result = nativeStart(handle.longValue());
    return result == 0 ? null : new Platform(new Long(result));
  }
  private long nativeStart(long handle) { return 0L; }

  public Platform getEnd()
  {
    long result = nativeEnd(handle.longValue());
    return result == 0 ? null : new Platform(new Long(result));
  }
  private long nativeEnd(long handle) { return 0L; }

  public Platform getPlatform()
  {
    long result = nativePlatform(handle.longValue());
    return result == 0 ? null : new Platform(new Long(result));
  }
  private long nativePlatform(long handle) { return 0L; }

  public long getDistance()
  {
  	// Returned as a plain long, so unlike the wrapper getters a 0 result is passed on rather than
  	// turned into null.
  	return nativeDistance(handle.longValue());
  }
  private long nativeDistance(long handle) { return 0L; }

  public Station getVehicle()
  {
    long result = nativeVehicle(handle.longValue());
    return result == 0 ? null : new Station(new Long(result));
  }
  private long nativeVehicle(long handle) { return 0L; }

  public Location2 getTrack()
  {
    long result = nativeTrack(handle.longValue());
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeTrack(long handle) { return 0L; }

  public Journey getStopAt(int index)
  {
    long result = nativeStopAt(handle.longValue(), index);
    // e.g. getStopAt(2) forwards (handle, 2), and a 0 reply gives null.
    return result == 0 ? null : new Journey(new Long(result));
  }
  private long nativeStopAt(long handle, int index) { return 0L; }

  public int getIndex()
  {
  	return nativeIndex(handle.longValue());
  }
  private int nativeIndex(long handle) { return 0; }

  public void close()
  {
    nativeClose(handle.longValue());
    handle = null;
  }
  private void nativeClose(long handle) { return; }

  public Leg(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Leg))
  		return false;
  	return handle.equals(((Leg)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
