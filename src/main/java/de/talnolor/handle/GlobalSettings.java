/*
 * Exposes process-wide operations as static methods that call private helpers with 0 as the first
 * argument, wrapping any nonzero returned handle in an Alert or Profile. An instance can also be
 * created to hold its own handle, compared and hashed by value.
 */
package de.talnolor.handle;

public class GlobalSettings
{
  protected Long handle = null;
  protected boolean ready = false;

  public static void clearAll()
  {
    nativeClearAll(0);
  }
  private static void nativeClearAll(long reserved) { return; }

  public static Alert getAlerts()
  {
    long result = nativeAlerts(0);
    return result == 0 ? null : new Alert(new Long(result));
  }
  private static long nativeAlerts(long reserved) { return 0L; }

  public static Profile getProfiles()
  {
    long result = nativeProfiles(0);
    return result == 0 ? null : new Profile(new Long(result));
  }
  private static long nativeProfiles(long reserved) { return 0L; }

  public static boolean isReady()
  {
  	return nativeIsReady(0);
  }
  private static boolean nativeIsReady(long reserved) { return false; }

  public GlobalSettings()
  {
    // Unlike the static getters, the constructor stores the helper's result even when it is 0.
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }

  public boolean equals(Object other)
  {
  	if(!(other instanceof GlobalSettings))
  		return false;
  	return handle.equals(((GlobalSettings)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
