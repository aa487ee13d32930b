/*
 * Provides static counting, range checking, indexed Stop lookup, mode lookup by id and reset, each
 * calling a private helper with 0 first. A Session object only holds a handle obtained at
 * construction and compares and hashes by it.
 */
package de.talnolor.handle;

public class Session
{
  protected Long handle = null;
  protected boolean ready = false;

  public static boolean isInRange(long count, long from, int to)
  {
  	// Arguments follow the leading 0 in order as count, from and to, where to is an int and the
  	// other two are long.
  	return nativeIsInRange(0, count, from, to);
  }
  private static boolean nativeIsInRange(long reserved, long count, long from, int to) { return false; }

  public static long getCount()
  {
  	return nativeCount(0);
  }
  private static long nativeCount(long reserved) { return 0L; }

  public static Stop getStopAt(long index)
  {
    long result = nativeStopAt(0, index);
    return result == 0 ? null : new Stop(new Long(result));
  }
  private static long nativeStopAt(long reserved, long index) { return 0L; }

  public static int getModeFor(long id)
  {
  	return nativeModeFor(0, id);
  }
  private static int nativeModeFor(long reserved, long id) { return 0; }

  public static void reset()
  {
    nativeReset(0);
  }
  private static void nativeReset(long reserved) { return; }

  public Session()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Session))
  		return false;
  	return handle.equals(((Session)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
