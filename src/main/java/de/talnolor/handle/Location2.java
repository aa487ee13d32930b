/*
 * Wraps a Long handle that is created empty, created from a label and an int, or adopted from an
 * existing Long. It reports validity and emptiness and reads a label per alternative, and close
 * releases the handle and nulls the field.
 */
package de.talnolor.handle;

public class Location2
{
  protected Long handle = null;
  protected boolean ready = false;

  public Location2()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }
  public Location2(String label, int a_value)
  {
    // a_value is forwarded as the helper's role argument.
    handle = new Long(nativeCreateNamed(label, a_value));
  }
  private long nativeCreateNamed(String label, int role) { return 0L; }

  public boolean isValid()
  {
  	return nativeIsValid(handle.longValue());
  }
  private boolean nativeIsValid(long handle) { return false; }

  public boolean isEmpty()
  {
  	return nativeIsEmpty(handle.longValue());
  }
  private boolean nativeIsEmpty(long handle) { return false; }

  public String getLabel(int alternative)
  {
  	return nativeLabel(handle.longValue(), alternative);
  }
  private String nativeLabel(long handle, int alternative) { return ""; }

  public Location2(Long _handle)
  {
  	handle = _handle;
  }

  /**
   * Returns the field itself, which is null after close, so callers that unbox it fail on a closed
   * Location2.
   */
  public Long getHandle()
  {
  	return handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Location2))
  		return false;
  	return handle.equals(((Location2)other).handle);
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
