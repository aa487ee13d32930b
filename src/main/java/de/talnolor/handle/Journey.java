/*
 * Wraps a Long handle to read counts, durations and transfer numbers and to fetch related
 * wrappers. A segment is addressed by an alternative and a part index, and legs by an alternative
 * index. Object results come back as a raw handle that is wrapped in Product, Route, Platform or
 * StopRef, with 0 turned into null. close releases the handle and clears the field, after which
 * the object can't be used.
 */
package de.talnolor.handle;

public class Journey
{
  protected Long handle = null;
  protected boolean ready = false;

  public int getCount()
  {
  	return nativeCount(handle.longValue());
  }
  private int nativeCount(long handle) { return 0; }

  public Product getSegment(int alternative, int part)
  {
    // Both indices go to the helper unvalidated, e.g. getSegment(1, 0) asks for part 0 of
    // alternative 1 and returns null if the helper answers 0.
    long result = nativeSegment(handle.longValue(), alternative, part);
    return result == 0 ? null : new Product(new Long(result));
  }
  private long nativeSegment(long handle, int alternative, int part) { return 0L; }

  public int getTransfers(int alternative)
  {
  	return nativeTransfers(handle.longValue(), alternative);
  }
  private int nativeTransfers(long handle, int alternative) { return 0; }

  public Route getOrigin()
  {
    long result = nativeOrigin(handle.longValue());
    return result == 0 ? null : new Route(new Long(result));
  }
  private long nativeOrigin(long handle) { return 0L; }

  public Route getLegAt(int alternative)
  {
    long result = nativeLegAt(handle.longValue(), alternative);
    return result == 0 ? null : new Route(new Long(result));
  }
  private long nativeLegAt(long handle, int alternative) { return 0L; }

  public Route getDestination()
  {
    long result = nativeDestination(handle.longValue());
    return result == 0 ? null : new Route(new Long(result));
  }
  private long nativeDestination(long handle) { return 0L; }

  public Platform getFare()
  {
    long result = nativeFare(handle.longValue());
    return result == 0 ? null : new Platform(new Long(result));
  }
  private long nativeFare(long handle) { return 0L; }

  public int getDuration()
  {
  	return nativeDuration(handle.longValue());
  }
  private int nativeDuration(long handle) { return 0; }

  public StopRef getRoute()
  {
    long result = nativeRoute(handle.longValue());
    return result == 0 ? null : new StopRef(new Long(result));
  }
  private long nativeRoute(long handle) { return 0L; }

  public Journey(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Journey))
  		return false;
  	return handle.equals(((Journey)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }

  public void close()
  {
    nativeClose(handle.longValue());
    // Clearing the field after release makes any later call, equals and hashCode included, fail
    // with NullPointerException instead of passing a released handle on.
    handle = null;
  }
  private void nativeClose(long handle) { return; }
}
