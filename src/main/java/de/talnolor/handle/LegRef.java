/*
 * Wraps a handle to a native leg object and forwards each query to a private method that takes
 * that handle. Handles returned by those methods become Location2 or StopRef wrappers, and 0 means
 * none, which maps to null. Equality and hashing follow the handle value, so two wrappers of the
 * same handle are equal.
 */
package de.talnolor.handle;

public class LegRef {
    protected Long nativeHandle = null;


    protected boolean isNativeHandleWellformed = false;


    private long nativeCreate() {
        return 0L;
    }

    public LegRef() {
        // The handle from nativeCreate is boxed, and every later call unboxes it.
        nativeHandle = new Long(nativeCreate());
    }

    private boolean nativeCheckLink(long nativeHandle, long from, long stop, long station, long platform,
                                    long to, long change, boolean enroute, long transport) {
        return false;
    }

    /**
     * Each null argument is sent to native code as handle 0; enroute is passed on as the enroute
     * flag.
     */
    public boolean connects(Location2 from, Stop stop, Station station, Platform platform, Location2 toReach,
                            Location2 change, boolean enroute, long transport) {
        return nativeCheckLink(nativeHandle.longValue(), from == null ? 0 : from.getHandle().longValue(),
                stop == null ? 0 : stop.getHandle().longValue(),
                station == null ? 0 : station.getHandle().longValue(),
                platform == null ? 0 : platform.getHandle().longValue(),
                toReach == null ? 0 : toReach.getHandle().longValue(),
                change == null ? 0 : change.getHandle().longValue(), enroute, transport);
    }

    private long nativeGetDuration(long nativeHandle) {
        return 0L;
    }

    public long getDuration() {
        return nativeGetDuration(nativeHandle.longValue());
    }

    private long nativeGetOrigin(long nativeHandle, long id) {
        return 0L;
    }

    /**
     * id is passed through unchecked; a zero origin handle yields null.
     */
    public Location2 getFrom(long id) {
        long origin = nativeGetOrigin(nativeHandle.longValue(), id);
        if (origin == 0)
            return null;
        return new Location2(new Long(origin));
    }

    private long nativeGetDestination(long nativeHandle, long id) {
        return 0L;
    }

    public Location2 getTo(long id) {
        long destHandle = nativeGetDestination(nativeHandle.longValue(), id);
        if (destHandle == 0)
            return null;
        return new Location2(new Long(destHandle));
    }

    private long nativeGetTransitionPoint(long nativeHandle, long id) {
        return 0L;
    }

    public Location2 getChange(long id) {
        long transitionPoint = nativeGetTransitionPoint(nativeHandle.longValue(), id);
        if (transitionPoint == 0)
            return null;
        return new Location2(new Long(transitionPoint));
    }

    private long nativeGetTripHandle(long nativeHandle, long id) {
        return 0L;
    }

    /**
     * The trip handle is wrapped with StopRef's Long constructor, so no new native object is
     * created.
     */
    public StopRef getTrip(long id) {
        long tripHandle = nativeGetTripHandle(nativeHandle.longValue(), id);
        if (tripHandle == 0)
            return null;
        return new StopRef(new Long(tripHandle));
    }

    private void nativeDelete(long nativeHandle) {
    }

    /**
     * Unlike RouteRef and StopRef, the handle value is kept after deletion, so equals and hashCode
     * still work afterwards.
     */
    public void release() {
        nativeDelete(nativeHandle.longValue());
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a LegRef, including null, is unequal; Long.equals compares
        // values.
        return !(o instanceof LegRef) ? false : nativeHandle.equals(((LegRef) o).nativeHandle);
    }

    @Override
    public int hashCode() {
        return nativeHandle.hashCode();
    }
}
