/*
 * Wraps a Long handle for a stop that is created fresh, derived from a long or adopted from a
 * Long. It reads open state, latitude, longitude and index as numbers and fetches location and
 * zone as Location2 wrappers. Filter2 and Alert pass it on by getHandle, and close releases and
 * clears the handle.
 */
package de.talnolor.handle;

public class Stop
{
  protected Long handle = null;
  protected boolean ready = false;

  public Stop()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }
  public Stop(long a_value)
  {
    handle = new Long(nativeCreateFrom(a_value));
  }
  private long nativeCreateFrom(long other) { return 0L; }

  public boolean isOpen()
  {
  	return nativeIsOpen(handle.longValue());
  }
  private boolean nativeIsOpen(long handle) { return false; }

  public long getLatitude()
  {
  	// Latitude and longitude are returned as raw longs with no scaling on this side.
  	return nativeLatitude(handle.longValue());
  }
  private long nativeLatitude(long handle) { return 0L; }

  public long getLongitude()
  {
  	return nativeLongitude(handle.longValue());
  }
  private long nativeLongitude(long handle) { return 0L; }

  public Location2 getLocation()
  {
    long result = nativeLocation(handle.longValue());
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeLocation(long handle) { return 0L; }

  public Location2 getZone()
  {
    long result = nativeZone(handle.longValue());
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeZone(long handle) { return 0L; }

  public long getIndex()
  {
  	return nativeIndex(handle.longValue());
  }
  private long nativeIndex(long handle) { return 0L; }

  public Long getHandle()
  {
  	// Null after close, so callers such as Filter2.matches unbox it and then throw
  	// NullPointerException.
  	return handle;
  }

  public void close()
  {
    nativeClose(handle.longValue());
    handle = null;
  }
  private void nativeClose(long handle) { return; }

  public int getKind() {
        return -1;
  }

  public Stop(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Stop))
  		return false;
  	return handle.equals(((Stop)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
