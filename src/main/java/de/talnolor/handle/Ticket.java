/*
 * Wraps a Long handle to read a short code and to fetch a seat and a price. Each of these comes
 * back as a Location2 wrapper, or null for a 0 handle, and instances compare and hash by handle
 * value.
 */
package de.talnolor.handle;

public class Ticket
{
  protected Long handle = null;
  protected boolean ready = false;

  public short getCode()
  {
  	// The helper's short is returned directly, with no widening or null mapping.
  	return nativeCode(handle.longValue());
  }
  private short nativeCode(long handle) { return (short)0; }

  public Location2 getSeat()
  {
    long result = nativeSeat(handle.longValue());
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativeSeat(long handle) { return 0L; }

  public Location2 getPrice()
  {
    long result = nativePrice(handle.longValue());
    return result == 0 ? null : new Location2(new Long(result));
  }
  private long nativePrice(long handle) { return 0L; }

  public Ticket(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Ticket))
  		return false;
  	return handle.equals(((Ticket)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
