/*
 * Wraps a handle to a native stop object, created empty, from a Location2, or around an existing
 * handle such as the one LegRef.getTrip returns. getStop maps a zero handle to null, and isValid
 * asks the native side. getId exposes the boxed handle that RouteRef's constructor reads.
 */
package de.talnolor.handle;

public class StopRef {
    protected Long nativeHandle = null;


    protected boolean isNativeHandleWellformed = false;


    private long nativeCreate() {
        return 0L;
    }

    public StopRef() {
        nativeHandle = new Long(nativeCreate());
    }

    private long nativeCreateFromLocationHandle(long locationHandle) {
        return 0L;
    }

    public StopRef(Location2 lc2) {
        // A null location is sent as handle 0.
        nativeHandle = new Long(nativeCreateFromLocationHandle(lc2 == null ? 0 : lc2.getHandle().longValue()));
    }

    private long nativeGetStopHandle(long handle) {
        return 0L;
    }

    public Location2 getStop() {
        long stopHandle = nativeGetStopHandle(nativeHandle.longValue());
        if (stopHandle == 0)
            return null;
        return new Location2(new Long(stopHandle));
    }

    private boolean nativeIsWellformed(long handle) {
        return false;
    }

    public boolean isValid() {
        return nativeIsWellformed(nativeHandle.longValue());
    }

    public StopRef(Long handle) {
        // Stores the given Long as it is; a null here makes any later call that reads the handle
        // throw.
        nativeHandle = handle;
    }

    public Long getId() {
        return nativeHandle;
    }

    @Override
    public boolean equals(Object o) {
        return !(o instanceof StopRef) ? false : nativeHandle.equals(((StopRef) o).nativeHandle);
    }

    @Override
    public int hashCode() {
        return nativeHandle.hashCode();
    }

    private void nativeDelete(long handle) {
    }

    public void release() {
        nativeDelete(nativeHandle.longValue());
        // After release, every method that reads the handle throws NullPointerException.
        nativeHandle = null;
    }
}
