/*
 * Collects static settings queries that call private helpers with 0 as the first argument. They
 * cover a default location, locations by index and role, key and flag checks, version and revision
 * numbers, and Filter2 and Fare objects. Returned handles are wrapped, with 0 mapped to null, and
 * an instance only holds a constructor-made handle and compares by it.
 */
package de.talnolor.handle;

public class Settings
{
  protected Long handle = null;
  protected boolean ready = false;

  public static Location2 getDefaultLocation()
  {
    long result = nativeDefaultLocation(0);
    return result == 0 ? null : new Location2(new Long(result));
  }
  private static long nativeDefaultLocation(long reserved) { return 0L; }

  public static int getVersion()
  {
  	return nativeVersion(0);
  }
  private static int nativeVersion(long reserved) { return 0; }

  public static Location2 getLocationAt(int index, int role)
  {
    // getLocationAt(2, 1) forwards (0, 2, 1), and a new Location2 is built from a nonzero reply on
    // every call.
    long result = nativeLocationAt(0, index, role);
    return result == 0 ? null : new Location2(new Long(result));
  }
  private static long nativeLocationAt(long reserved, int index, int role) { return 0L; }

  public static void applyMode(int mode)
  {
    nativeApplyMode(0, mode);
  }
  private static void nativeApplyMode(long reserved, int mode) { return; }

  public static boolean hasKey(String key)
  {
  	// The key is passed through unchecked, so a null key reaches the helper as null.
  	return nativeHasKey(0, key);
  }
  private static boolean nativeHasKey(long reserved, String key) { return true; }

  public static boolean isEnabledFor(int reserved, boolean negative)
  {
  	// The first parameter becomes the helper's index argument, e.g. isEnabledFor(4, true) forwards
  	// (0, 4, true).
  	return nativeIsEnabledFor(0, reserved, negative);
  }
  private static boolean nativeIsEnabledFor(long reserved, int index, boolean negative) { return true; }

  public static Filter2 getProfile()
  {
    long result = nativeProfile(0);
    // Wrapped as a Filter2, just as getPreferences below wraps its handle as a Fare.
    return result == 0 ? null : new Filter2(new Long(result));
  }
  private static long nativeProfile(long reserved) { return 0L; }

  public static Fare getPreferences()
  {
    long result = nativePreferences(0);
    return result == 0 ? null : new Fare(new Long(result));
  }
  private static long nativePreferences(long reserved) { return 0L; }

  public static boolean isDefault()
  {
  	return nativeIsDefault(0);
  }
  private static boolean nativeIsDefault(long reserved) { return true; }

  public static boolean isCompatible(boolean strict)
  {
  	return nativeIsCompatible(0, strict);
  }
  private static boolean nativeIsCompatible(long reserved, boolean strict) { return true; }

  public static boolean isDebug()
  {
  	return nativeIsDebug(0);
  }
  private static boolean nativeIsDebug(long reserved) { return true; }

  public static int getRevision()
  {
  	return nativeRevision(0);
  }
  private static int nativeRevision(long reserved) { return 0; }

  public static void resetLevel(int level)
  {
  }

  public Settings()
  {
    handle = new Long(nativeCreate());
  }
  private long nativeCreate() { return 0L; }

  public boolean equals(Object other)
  {
  	if(!(other instanceof Settings))
  		return false;
  	return handle.equals(((Settings)other).handle);
  }

  public int hashCode()
  {
  	return handle.hashCode();
  }
}
