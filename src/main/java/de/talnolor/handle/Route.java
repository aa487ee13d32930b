/*
 * Wraps a Long handle to check validity and flags and to fetch the Stop, an indexed Location2 and
 * a Platform chosen by an int. Fetches wrap nonzero handles and return null for 0, and close
 * releases the handle and clears the field.
 */
package de.talnolor.handle;

public class Route
{
  protected Long handle = null;
  protected boolean ready = false;

  public boolean isValid()
  {
  	return nativeIsValid(handle.longValue());
  }
  private boolean nativeIsValid(long handle) { return true; }

  public Stop getStop()
  {
    long result = nativeStop(handle.longValue());
    return result == 0 ? null : new Stop(new Long(result));
  }
  private long nativeStop(long handle) { return 0L; }

  public Location2 getLeg(int index)
  {
    // getLeg returns a Location2 for the given index.
    long result = nativeLeg(handle.longValue(), index);
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeLeg(long handle, int index) { return 0L; }

  public Platform getPlatform(int which)
  {
    long result = nativePlatform(handle.longValue(), which);
    return result == 0 ? null : new Platform(new Long(result));
  }
  private long nativePlatform(long handle, int which) { return 0L; }

  public boolean hasFlag(int flag)
  {
  	// The flag is forwarded unchanged, so any bit testing happens in the helper.
  	return nativeHasFlag(handle.longValue(), flag);
  }
  private boolean nativeHasFlag(long handle, int flag) { return true; }

  public void close()
  {
    nativeClose(handle.longValue());
    handle = null;
  }
  private void nativeClose(long handle) { return; }

  public Route(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Route))
  		return false;
  	return handle.equals(((Route)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
