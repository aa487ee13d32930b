/*
 * Wraps a Long handle and forwards most operations to private helpers. Each such call passes the
 * handle as a primitive long, with any argument objects reduced to their own handles. The
 * no-argument constructor gets a fresh handle from a helper, while the Long constructor adopts an
 * existing one, so equality and hashing follow the handle value rather than object identity.
 */
package de.talnolor.handle;

public class Alert
{
  /**
   * Null if the Long constructor was given null; the forwarding methods unbox it, so such an Alert
   * throws NullPointerException on first use.
   */
  protected Long handle = null;
  protected boolean ready = false;

  public Alert()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }

  public void addStop(Stop stop)
  {
    // A null stop is sent as 0L instead of being dereferenced, so 0 acts as the "no stop" handle.
    nativeAddStop(handle.longValue(), stop == null ? 0L : stop.getHandle().longValue());
  }
  private void nativeAddStop(long handle, long stop) { return; }

  public boolean hasStop(Stop stop)
  {
  	return nativeHasStop(handle.longValue(), stop == null ? 0L : stop.getHandle().longValue());
  }
  private boolean nativeHasStop(long handle, long stop) { return false; }

  public void setActive(boolean flag)
  {
    nativeSetActive(handle.longValue(), flag);
  }
  private void nativeSetActive(long handle, boolean flag) { return; }

  public void attach(StopRef ref, Station station, Platform platform)
  {
  }

  public void schedule(Station station, Platform platform, int mode)
  {
    // Station and platform are reduced independently, e.g. schedule(null, p, 2) forwards the
    // handle, 0L, p's handle and 2.
    nativeSchedule(handle.longValue(), station == null ? 0L : station.getHandle().longValue(), platform == null ? 0L : platform.getHandle().longValue(), mode);
  }
  private void nativeSchedule(long handle, long station, long platform, int mode) { return; }

  public void setSilent(boolean flag)
  {
    nativeSetSilent(handle.longValue(), flag);
  }
  private void nativeSetSilent(long handle, boolean flag) { return; }

  public void setVibrate(boolean flag)
  {
    nativeSetVibrate(handle.longValue(), flag);
  }
  private void nativeSetVibrate(long handle, boolean flag) { return; }

  public void setRepeat(int count, boolean flag)
  {
    nativeSetRepeat(handle.longValue(), count, flag);
  }
  private void nativeSetRepeat(long handle, int count, boolean flag) { return; }

  public Alert(Long _handle)
  {
  	handle = _handle;
  }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Alert))
  		return false;
  	return handle.equals(((Alert)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
