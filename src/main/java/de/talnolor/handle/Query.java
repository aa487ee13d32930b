/*
 * Offers static checks and lookups that call private helpers with 0 as the first argument: two
 * tests of a Location2 against a count, a long total and a Stop fetched by id. Instances only hold
 * a handle from the constructor and compare by it.
 */
package de.talnolor.handle;

public class Query
{
  protected Long handle = null;
  protected boolean ready = false;

  public static boolean matches(Location2 location, int count)
  {
  	// A null location reaches the helper as 0L, so matches(null, 3) forwards (0, 0L, 3).
  	return nativeMatches(0, location == null ? 0L : location.getHandle().longValue(), count);
  }
  private static boolean nativeMatches(long reserved, long location, int count) { return false; }

  public static boolean accepts(Location2 location, int count)
  {
  	return nativeAccepts(0, location == null ? 0L : location.getHandle().longValue(), count);
  }
  private static boolean nativeAccepts(long reserved, long location, int count) { return false; }

  public static long getTotal()
  {
  	return nativeTotal(0);
  }
  private static long nativeTotal(long reserved) { return 0L; }

  public static Stop getStopById(long id)
  {
    long result = nativeStopById(0, id);
    // A 0 reply is returned as null, not as a Stop around handle 0.
    return result == 0 ? null : new Stop(new Long(result));
  }
  private static long nativeStopById(long reserved, long id) { return 0L; }

  public Query()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Query))
  		return false;
  	return handle.equals(((Query)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
