/*
 * Wraps a Long handle to read an amount and indexed Leg wrappers through private helpers,
 * comparing and hashing by handle value.
 */
package de.talnolor.handle;

public class Fare
{
  protected Long handle = null;
  protected boolean ready = false;

  public Leg getTicket(int index)
  {
    long result = nativeTicket(handle.longValue(), index);
    // A zero result yields null rather than a Leg around handle 0.
    return result == 0 ? null : new Leg(new Long(result));
  }
  private long nativeTicket(long handle, int index) { return 0L; }

  public int getAmount()
  {
  	return nativeAmount(handle.longValue());
  }
  private int nativeAmount(long handle) { return 0; }

  public Fare(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Fare))
  		return false;
  	return handle.equals(((Fare)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
