/*
 * Wraps a Long handle for a platform that is created fresh, derived from a long value or adopted
 * from a Long, and reads its number, sector and track as ints. getHandle lets other wrappers pass
 * it on, and close releases and clears the handle.
 */
package de.talnolor.handle;

public class Platform
{
  protected Long handle = null;
  protected boolean ready = false;

  public Platform()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }
  /**
   * Overloaded with the Long constructor: a primitive long argument selects this one and goes
   * through the helper, while a boxed Long is stored as is.
   */
  public Platform(long a_value)
  {
    handle = new Long(nativeCreateFrom(a_value));
  }
  private long nativeCreateFrom(long other) { return 0L; }

  public int getNumber()
  {
  	return nativeNumber(handle.longValue());
  }
  private int nativeNumber(long handle) { return 0; }

  public int getSector()
  {
  	return nativeSector(handle.longValue());
  }
  private int nativeSector(long handle) { return 0; }

  public int getTrack()
  {
  	return nativeTrack(handle.longValue());
  }
  private int nativeTrack(long handle) { return 0; }

  public Long getHandle()
  {
  	return handle;
  }

  public void close()
  {
    nativeClose(handle.longValue());
    handle = null;
  }
  private void nativeClose(long handle) { return; }

  public Platform(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Platform))
  		return false;
  	return handle.equals(((Platform)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
