/*
 * Wraps a Long handle whose single query returns a Ticket wrapper, or null for a 0 handle; close
 * releases the handle and clears the field.
 */
package de.talnolor.handle;

public class Product
{
  protected Long handle = null;
  protected boolean ready = false;

  public Ticket getProduct()
  {
    long result = nativeProduct(handle.longValue());
    return result == 0 ? null : new Ticket(new Long(result));
  }
  private long nativeProduct(long handle) { return 0L; }

  public Product(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Product))
  		return false;
  	return handle.equals(((Product)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }

  public void close()
  {
    nativeClose(handle.longValue());
    // Later calls, equals or hashCode on this object then throw NullPointerException.
    handle = null;
  }
  private void nativeClose(long handle) { return; }
}
