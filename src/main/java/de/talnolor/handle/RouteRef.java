/*
 * Wraps a handle to a native route object, created empty or from a StopRef, and exposes counts and
 * indexed lookups. Each of them forwards the handle and an index to a private native method. A
 * returned handle of 0 becomes null, and any other handle becomes a new Route or Location2
 * wrapper. release deletes the native object and nulls the handle, so any call after it, including
 * equals and hashCode, throws NullPointerException.
 */
package de.talnolor.handle;

public class RouteRef {
    protected Long nativeHandle = null;


    protected boolean isNativeHandleWellformed = false;


    private long nativeCreate() {
        return 0L;
    }

    public RouteRef() {
        nativeHandle = new Long(nativeCreate());
    }

    private long nativeCreateFromStopHandle(long stopHandle) {
        return 0L;
    }

    public RouteRef(StopRef stopRef) {
        // A null StopRef is sent as 0; otherwise its boxed id is unboxed.
        nativeHandle = new Long(nativeCreateFromStopHandle(stopRef == null ? 0 : stopRef.getId().longValue()));
    }

    private boolean nativeIsWellformed(long handle) {
        return false;
    }

    public boolean rebuildLayout() {
        return nativeIsWellformed(nativeHandle.longValue());
    }

    private int nativeGetRouteCount(long handle) {
        return 0;
    }

    /**
     * Returns the route count from nativeGetRouteCount.
     */
    public int isSelectable() {
        return nativeGetRouteCount(nativeHandle.longValue());
    }

    private long nativeGetRouteHandle(long handle, int idx) {
        return 0L;
    }

    /**
     * idx is passed through unchecked, and the result is null when the native side returns 0.
     */
    public Route build(int idx) {
        long routeHandle = nativeGetRouteHandle(nativeHandle.longValue(), idx);
        return (routeHandle == 0) ? null : new Route(new Long(routeHandle));
    }

    private int nativeGetStopCount(long handle) {
        return 0;
    }

    /**
     * Returns the stop count from nativeGetStopCount.
     */
    public int getTitles() {
        return nativeGetStopCount(nativeHandle.longValue());
    }

    private long nativeGetStopHandle(long handle, int idx) {
        return 0L;
    }

    /**
     * Looks up the stop handle at idx and wraps it as a Location2.
     */
    public Location2 setAlignmentResource(int idx) {
        long stopHandle = nativeGetStopHandle(nativeHandle.longValue(), idx);
        return (stopHandle == 0) ? null : new Location2(new Long(stopHandle));
    }

    private boolean nativeSetAlignmentResource(long handle, int idx, int[] alignment, int[] color) {
        return false;
    }

    /**
     * Hands idx and both arrays to nativeSetAlignmentResource and returns its result.
     */
    public boolean collectInto(int idx, int[] alignment, int[] color) {
        return nativeSetAlignmentResource(nativeHandle.longValue(), idx, alignment, color);
    }

    private int nativeGetPointCount(long handle) {
        return 0;
    }

    public int getSize() {
        return nativeGetPointCount(nativeHandle.longValue());
    }

    private long nativeGetPointHandle(long handle, int idx) {
        return 0L;
    }

    public Location2 getPoint(int idx) {
        long pointHandle = nativeGetPointHandle(nativeHandle.longValue(), idx);
        return (pointHandle == 0) ? null : new Location2(new Long(pointHandle));
    }

    private long nativeGetNextPointHandle(long handle, int idx) {
        return 0L;
    }

    /**
     * Wraps the handle of the point after idx, or returns null for 0.
     */
    public Location2 setBackgroundRes(int idx) {
        long nextPointHandle = nativeGetNextPointHandle(nativeHandle.longValue(), idx);
        return (nextPointHandle == 0) ? null : new Location2(new Long(nextPointHandle));
    }

    private long nativeGetPreviousPointHandle(long handle, int idx) {
        return 0L;
    }

    /**
     * Wraps the handle of the point before idx, or returns null for 0.
     */
    public Location2 setLeftIconRes(int idx) {
        long previousPointHandle = nativeGetPreviousPointHandle(nativeHandle.longValue(), idx);
        return (previousPointHandle == 0) ? null : new Location2(new Long(previousPointHandle));
    }

    private boolean nativeFlushData(long handle, int idx, int[] left, int[] right) {
        return false;
    }

    /**
     * Forwards idx and both arrays to nativeFlushData and returns its result.
     */
    public boolean checkArrays(int idx, int[] left, int[] right) {
        return nativeFlushData(nativeHandle.longValue(), idx, left, right);
    }

    @Override
    public boolean equals(Object o) {
        return !(o instanceof RouteRef) ? false : nativeHandle.equals(((RouteRef) o).nativeHandle);
    }

    @Override
    public int hashCode() {
        return nativeHandle.hashCode();
    }

    private void nativeDelete(long handle) {
    }

    public void release() {
        nativeDelete(nativeHandle.longValue());
        // After this, any method that unboxes the handle throws NullPointerException.
        nativeHandle = null;
    }
}
