/*
 * Wraps a Long handle to read an enabled flag and a level and to fetch wrappers by an int order or
 * connection index: Location2, StopRef, Stop, Station and Platform. Each fetch passes the handle
 * and the index to its private helper and wraps a nonzero result, returning null for 0. Instances
 * compare and hash by handle value.
 */
package de.talnolor.handle;

public class Profile
{
  protected Long handle = null;
  protected boolean ready = false;

  public boolean isLocked() {
      return false;
  }
  public int getRank(int forIndex) {
      return 0;
  }

  public Profile()
  {
    // The fresh handle is stored even if 0, whereas the getters turn a 0 result into null.
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }

  public boolean isEnabled()
  {
  	return nativeIsEnabled(handle.longValue());
  }
  private boolean nativeIsEnabled(long handle) { return false; }

  public int getLevel()
  {
  	return nativeLevel(handle.longValue());
  }
  private int nativeLevel(long handle) { return 0; }

  public Location2 getLocation(int order)
  {
    long result = nativeLocation(handle.longValue(), order);
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeLocation(long handle, int order) { return 0L; }

  public StopRef getRoute(int order)
  {
    long result = nativeRoute(handle.longValue(), order);
    return result == 0 ? null : new StopRef(new Long(result));
  }
  private long nativeRoute(long handle, int order) { return 0L; }

  public Stop getStop(int order)
  {
    long result = nativeStop(handle.longValue(), order);
    return result == 0 ? null : new Stop(new Long(result));
  }
  private long nativeStop(long handle, int order) { return 0L; }

  public Location2 getOrigin(int connectionIndex)
  {
    long result = nativeOrigin(handle.longValue(), connectionIndex);
    // getOrigin and getDestination both take a connection index but return different wrapper
    // types, Location2 and Station, so the two ends aren't interchangeable.
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeOrigin(long handle, int connectionIndex) { return 0L; }

  public Station getDestination(int connectionIndex)
  {
    long result = nativeDestination(handle.longValue(), connectionIndex);
    return result == 0 ? null : new Station(new Long(result));
  }
  private long nativeDestination(long handle, int connectionIndex) { return 0L; }

  public Platform getPlatform(int order)
  {
    long result = nativePlatform(handle.longValue(), order);
    // e.g. getPlatform(0) forwards (handle, 0) and returns a new Platform around the result, so
    // two calls yield distinct objects that still compare equal when the handle matches.
    return result == 0 ? null : new Platform(new Long(result));
  }
  private long nativePlatform(long handle, int order) { return 0L; }

  public Profile(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Profile))
  		return false;
  	return handle.equals(((Profile)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
