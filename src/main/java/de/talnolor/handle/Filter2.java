/*
 * Wraps a Long handle to test stops, platforms, vehicles and integer masks against a filter,
 * forwarding each test to a private helper together with the handle. The static mask getters pass
 * 0 in the handle slot, so they need no instance. Argument objects are reduced to their handles,
 * with null sent as 0L, and instances compare and hash by handle value.
 */
package de.talnolor.handle;

public class Filter2
{
  /**
   * Set only by the constructor; clear and the match methods unbox it, so a Filter2 built with a
   * null Long throws NullPointerException on any instance call.
   */
  protected Long handle = null;
  protected boolean ready = false;

  public void clear()
  {
    nativeClear(handle.longValue());
  }
  private void nativeClear(long handle) { return; }

  public static int getMask(int reserved)
  {
  	return nativeMask(0, reserved);
  }
  private static int nativeMask(long handle, int reserved) { return 0; }

  public boolean matches(int mask, Stop stop)
  {
  	// A null stop reaches the helper as 0L, but a non-null stop must still hold its handle, since
  	// getHandle().longValue() unboxes it.
  	return nativeMatches(handle.longValue(), mask, stop == null ? 0L : stop.getHandle().longValue());
  }
  private boolean nativeMatches(long handle, int mask, long stop) { return true; }

  public boolean matchesWithin(int mask, Stop stop, int radius)
  {
  	return nativeMatchesWithin(handle.longValue(), mask, stop == null ? 0L : stop.getHandle().longValue(), radius);
  }
  private boolean nativeMatchesWithin(long handle, int mask, long stop, int radius) { return true; }

  public boolean matchesRange(int mask, Stop stop, int lower, int upper)
  {
  	// lower and upper are forwarded in that order without being checked against each other, so any
  	// ordering rule lies in the helper.
  	return nativeMatchesRange(handle.longValue(), mask, stop == null ? 0L : stop.getHandle().longValue(), lower, upper);
  }
  private boolean nativeMatchesRange(long handle, int mask, long stop, int lower, int upper) { return true; }

  public static int getStopMask(Stop stop)
  {
  	// Works on the stop alone, e.g. getStopMask(null) calls the helper with (0, 0L).
  	return nativeStopMask(0, stop == null ? 0L : stop.getHandle().longValue());
  }
  private static int nativeStopMask(long handle, long stop) { return 0; }

  public boolean matchesPair(int first, int second)
  {
  	return nativeMatchesPair(handle.longValue(), first, second);
  }
  private boolean nativeMatchesPair(long handle, int first, int second) { return true; }

  public boolean matchesPlatform(Platform platform)
  {
  	return nativeMatchesPlatform(handle.longValue(), platform == null ? 0L : platform.getHandle().longValue());
  }
  private boolean nativeMatchesPlatform(long handle, long platform) { return true; }

  public boolean matchesVehicle(Station vehicle)
  {
  	// The vehicle argument is a Station wrapper, reduced through Station.getHandle, with null
  	// becoming 0L.
  	return nativeMatchesVehicle(handle.longValue(), vehicle == null ? 0L : vehicle.getHandle().longValue());
  }
  private boolean nativeMatchesVehicle(long handle, long vehicle) { return true; }

  public boolean accepts(int reserved)
  {
  	return nativeAccepts(handle.longValue(), reserved);
  }
  private boolean nativeAccepts(long handle, int reserved) { return true; }

  public boolean allows(int mask, int value, boolean positive)
  {
  	// allows and denies forward the same three arguments to separate helpers, so one result is not
  	// computed as the negation of the other.
  	return nativeAllows(handle.longValue(), mask, value, positive);
  }
  private boolean nativeAllows(long handle, int mask, int value, boolean positive) { return true; }

  public boolean denies(int mask, int value, boolean positive)
  {
  	return nativeDenies(handle.longValue(), mask, value, positive);
  }
  private boolean nativeDenies(long handle, int mask, int value, boolean positive) { return true; }

  public boolean excludes(int type)
  {
  	return nativeExcludes(handle.longValue(), type);
  }
  private boolean nativeExcludes(long handle, int type) { return true; }

  public boolean includes(int type)
  {
  	return nativeIncludes(handle.longValue(), type);
  }
  private boolean nativeIncludes(long handle, int type) { return true; }

  public static int getDefaultMask()
  {
  	return nativeDefaultMask(0);
  }
  private static int nativeDefaultMask(long handle) { return 0; }

  public Filter2(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Filter2))
  		return false;
  	return handle.equals(((Filter2)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
