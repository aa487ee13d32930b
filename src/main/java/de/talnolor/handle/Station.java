/*
 * Wraps a Long handle for a station created fresh, derived from a long or adopted from a Long, and
 * reads zone, level and capacity as ints. Other wrappers reach its handle via getHandle, and close
 * releases and clears it.
 */
package de.talnolor.handle;

public class Station
{
  protected Long handle = null;
  protected boolean ready = false;

  public Station()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }
  /**
   * A primitive long picks this overload and goes through the helper, while a boxed Long picks the
   * adopting constructor.
   */
  public Station(long a_value)
  {
    handle = new Long(nativeCreateFrom(a_value));
  }
  private long nativeCreateFrom(long other) { return 0L; }

  public int getZone()
  {
  	return nativeZone(handle.longValue());
  }
  private int nativeZone(long handle) { return 0; }

  public int getLevel()
  {
  	return nativeLevel(handle.longValue());
  }
  private int nativeLevel(long handle) { return 0; }

  public int getCapacity()
  {
  	return nativeCapacity(handle.longValue());
  }
  private int nativeCapacity(long handle) { return 0; }

  public Station(Long _handle)
  {
  	handle = _handle;
  }

  public Long getHandle()
  {
  	return handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Station))
  		return false;
  	return handle.equals(((Station)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }

  public void close()
  {
    nativeClose(handle.longValue());
    handle = null;
  }
  private void nativeClose(long handle) { return; }
}
