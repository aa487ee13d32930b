/*
 * Keeps one shared position tracker that receives Android location callbacks, stores the best
 * position in microdegrees with its accuracy and fix time, and reports it to one
 * MapInteractionListener per request. requestLocation first tries a stored or last-known fix
 * (hasFreshFix, then useRecentFix); otherwise it arms a static timeout Timer and posts
 * LocationFallback to the UI thread, and later updates arrive through onLocationChanged and
 * onStatusChanged. A request ends in one of three ways: accuracy reaches desiredAccuracy
 * (onDragStart, then stop), the timeout fires and onValueChanged(1) calls onDragMove, or stop is
 * called explicitly, which clears the listener and calls onReset. After start(), updates that pass
 * the provider filter are also logged by recordFix into a history of at most 50 '#'-separated
 * entries.
 */
package de.talnolor.framework;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.MapInteractionListener;
import de.talnolor.main.ValueListener;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class GpsLocationTracker implements LocationListener, ValueListener {
    private int longitudeE6;
    private int latitudeE6;
    /**
     * Start time of the current history entry; it is written into each record and advanced only
     * when the position moves beyond the accuracy or the status is not 2.
     */
    private TalnolorDateTime lastSnapshot;
    /**
     * Fix time in epoch milliseconds from Location.getTime. It is set to 0 when useRecentFix
     * discards the fix, which makes hasFreshFix false unless maxAge exceeds the current epoch
     * time.
     */
    private long lastFixTime;
    /**
     * A fix whose accuracy is at or below this value completes a request. It starts at 0.
     */
    private int desiredAccuracy;
    /**
     * Milliseconds a fix stays usable; the default of 60000 is one minute.
     */
    private long maxAge;
    MapInteractionListener listener;
    /**
     * Only 0, 1 or 2 are assigned in this class; 2 is set whenever coordinates are stored.
     */
    int status;
    /**
     * Records built by recordFix, oldest first, capped at 50.
     */
    private Vector history;
    LocationManager locationManager;
    /**
     * Once true, updates from providers other than gps still update the stored position but no
     * longer notify the listener or reach recordFix.
     */
    private boolean gpsFixed;
    /**
     * Whole metres, since Location.getAccuracy is in metres. Integer.MAX_VALUE means no accuracy
     * yet, so any update that carries an accuracy is accepted.
     */
    private int accuracy;
    /**
     * Position of the previous history record, used by recordFix to detect standing still; 0,0
     * means unset.
     */
    private int anchorLongitudeE6;
    private int anchorLatitudeE6;
    private static GpsLocationTracker instance = null;
    /**
     * Both timers are static, so they belong to whichever instance is current; cancelTimers nulls
     * both.
     */
    private static Timer gpsTimer = null;
    private static Timer fixTimeout;
    private boolean started;
    private AppContext context;

    private GpsLocationTracker(AppContext ctrl) {
        this.desiredAccuracy = 0;
        this.maxAge = 60000L;
        this.status = 1;
        this.history = new Vector();
        this.locationManager = null;
        this.gpsFixed = false;
        this.accuracy = Integer.MAX_VALUE;
        this.anchorLongitudeE6 = 0;
        this.anchorLatitudeE6 = 0;
        this.started = false;
        this.context = ctrl;
    }

    /**
     * Returns the shared tracker, replacing it when asked for a different AppContext. The old one
     * is stopped first so its timers and location updates end; the new instance starts with no fix
     * and an empty history.
     */
    public static GpsLocationTracker getInstance(AppContext ctrl) {
        if (instance == null) {
            instance = new GpsLocationTracker(ctrl);
        } else if (instance.getContext() != ctrl) {
            instance.stop();
            instance = new GpsLocationTracker(ctrl);
        }

        return instance;
    }

    private AppContext getContext() {
        return this.context;
    }

    /**
     * Takes the newest last-known location across all providers, including disabled ones, and
     * feeds it through onLocationChanged. It therefore passes the same accuracy filter and may
     * notify and stop the current listener. Nothing happens if no provider has a location.
     */
    public void requestLastKnown() {
        LocationManager locMngr = (LocationManager)this.context.getContext().getSystemService("location");
        List providers = locMngr.getAllProviders();
        Location loc = null;
        Iterator it = providers.iterator();

        while(it.hasNext()) {
            String provider = (String)it.next();
            Location locTmp = locMngr.getLastKnownLocation(provider);
            if (locTmp != null && (loc == null || locTmp.getTime() > loc.getTime())) {
                loc = locTmp;
            }
        }

        if (loc != null) {
            this.onLocationChanged(loc);
        }

    }

    /**
     * Uses accuracy 1000 and no listener, so results are stored but not reported.
     */
    public void requestLocation(long timeout, long maxAge) {
        this.requestLocation(timeout, 1000, maxAge, null);
    }

    /**
     * Replaces the thresholds and the listener. With a fresh fix the answer is immediate:
     * onDragStart, then stop, which also calls onReset on the same listener; with a null listener
     * nothing more happens. Otherwise work starts only for timeout >= 1 or -1 (no timeout). A
     * timeout of 0, or any negative value other than -1, leaves the listener set with nothing
     * scheduled.
     */
    public synchronized void requestLocation(long timeout, int accuracy, long maxAge, MapInteractionListener newListener) {
        this.desiredAccuracy = accuracy;
        this.maxAge = maxAge;
        this.listener = newListener;
        if (this.hasFreshFix()) {
            if (newListener != null) {
                newListener.onDragStart(this.latitudeE6, this.longitudeE6, this.accuracy);
                this.stop();
            }
        } else if (timeout >= 1L || timeout == -1L) {
            Object lm = this.context.getContext().getSystemService("location");
            // Without a location service, status becomes 0 and the listener gets onSelect(2).
            if (lm == null) {
                this.status = 0;
                if (newListener != null) {
                    newListener.onSelect(2);
                }
            } else {
                this.locationManager = (LocationManager)lm;
                // useRecentFix may finish the request from a last-known location. Only if it does
                // not is a timeout armed and LocationFallback posted to the UI thread.
                if (!this.useRecentFix()) {
                    if (timeout != -1L) {
                        this.scheduleTimeout(timeout);
                    }

                    this.context.getTalnolorApp().runOnUiThread(new LocationFallback(this));
                }
            }

        }
    }

    /**
     * Returns true when the current fix already satisfies the request. Otherwise it discards the
     * stored fix (position 0,0, accuracy MAX_VALUE, lastFixTime 0, status 1) and cancels the
     * pending timeout. It then seeds the position from the newer of the gps and network last-known
     * locations, if that location is younger than maxAge.
     */
    private boolean useRecentFix() {
        if (this.hasFreshFix()) {
            return true;
        } else {
            this.longitudeE6 = 0;
            this.latitudeE6 = 0;
            this.accuracy = Integer.MAX_VALUE;
            if (fixTimeout != null) {
                fixTimeout.cancel();
            }

            this.lastFixTime = 0L;
            this.status = 1;
            Location gpsLoc = this.locationManager.getLastKnownLocation("gps");
            Location nwLoc = this.locationManager.getLastKnownLocation("network");
            // use the newer of both last known locations, or the only one available
            if (gpsLoc == null && nwLoc != null) {
                gpsLoc = nwLoc;
            } else if (gpsLoc != null && nwLoc != null && gpsLoc.getTime() <= nwLoc.getTime()) {
                gpsLoc = nwLoc;
            }

            // Example: with maxAge 60000, a fix taken 45000 ms ago is used; a fix taken 61000 ms
            // ago leaves the position at 0,0 and status 1.
            if (gpsLoc != null && System.currentTimeMillis() - gpsLoc.getTime() < this.maxAge) {
                // Degrees are scaled to microdegrees and truncated toward zero by the int cast,
                // e.g. 13.4050009 becomes 13405000.
                this.longitudeE6 = (int)(gpsLoc.getLongitude() * 1000000.0D);
                this.latitudeE6 = (int)(gpsLoc.getLatitude() * 1000000.0D);
                this.lastFixTime = gpsLoc.getTime();
                this.status = 2;
                // Accuracy was reset above and is not taken from the last-known location, so this
                // branch is taken only when desiredAccuracy is Integer.MAX_VALUE.
                if (this.accuracy <= this.desiredAccuracy && this.listener != null) {
                    this.listener.onDragStart(this.latitudeE6, this.longitudeE6, this.accuracy);
                    this.stop();
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Non-positive timeouts arm nothing. Any earlier timeout is cancelled, so at most one is
     * pending. The DelayedTask carries id 1, which is the id onValueChanged acts on.
     */
    private void scheduleTimeout(long timeout) {
        if (timeout > 0L) {
            if (fixTimeout != null) {
                fixTimeout.cancel();
                fixTimeout.purge();
            }

            DelayedTask dt = new DelayedTask(this.context, this, 1);
            fixTimeout = new Timer();
            fixTimeout.schedule(dt, timeout);
        }

    }

    /**
     * Nulling both timers lets the later null checks in scheduleTimeout and useRecentFix skip
     * them.
     */
    private void cancelTimers() {
        if (gpsTimer != null) {
            gpsTimer.cancel();
            gpsTimer.purge();
            gpsTimer = null;
        }

        if (fixTimeout != null) {
            fixTimeout.cancel();
            fixTimeout.purge();
            fixTimeout = null;
        }

    }

    /**
     * Cancels the timers and removes updates registered for the static instance. After a 50 ms
     * pause it clears the listener before calling onReset, so a stop triggered from inside onReset
     * finds no listener and does not reset it a second time.
     */
    public synchronized void stop() {
        this.cancelTimers();
        if (this.locationManager != null && instance != null) {
            this.locationManager.removeUpdates(instance);
        }

        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
        }

        if (this.listener != null) {
            MapInteractionListener listenerBack = this.listener;
            this.listener = null;
            listenerBack.onReset();
        }

    }

    /**
     * Fresh means the stored accuracy is at or below desiredAccuracy and the fix is younger than
     * maxAge. Example: with lastFixTime 100000 and maxAge 60000, the fix is fresh until the clock
     * passes 160000.
     */
    public boolean hasFreshFix() {
        if (this.accuracy <= this.desiredAccuracy) {
            long thisMillis = System.currentTimeMillis();
            if (this.lastFixTime + this.maxAge > thisMillis) {
                return true;
            }
        }

        return false;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public void setDesiredAccuracy(int accuracy) {
        this.desiredAccuracy = accuracy;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // A fix replaces the stored one only if it is no less accurate, or if it carries no
        // accuracy. With stored accuracy 50, a 30 m fix is taken and accuracy becomes 30, while an
        // 80 m fix is ignored. A fix without accuracy keeps the old accuracy value.
        if (loc.hasAccuracy() && loc.getAccuracy() <= this.accuracy || !loc.hasAccuracy()) {
            this.longitudeE6 = (int)(loc.getLongitude() * 1000000.0D);
            this.latitudeE6 = (int)(loc.getLatitude() * 1000000.0D);
            if (loc.hasAccuracy()) {
                // The float metres are truncated, so 12.9 becomes 12.
                this.accuracy = (int)loc.getAccuracy();
            }

            this.lastFixTime = loc.getTime();
            this.status = 2;
        }

        boolean isGps = "gps".equals(loc.getProvider());
        // After the first gps update, updates from other providers neither notify nor record,
        // though they may have changed the stored position above.
        if (!this.gpsFixed || isGps) {
            if (!this.gpsFixed && isGps) {
                this.gpsFixed = true;
            }

            // A fix that is accurate enough completes the request. A weaker one is passed on
            // through onDragEnd while the request continues.
            if (this.accuracy <= this.desiredAccuracy && this.listener != null) {
                this.listener.onDragStart(this.latitudeE6, this.longitudeE6, this.accuracy);
                this.stop();
            } else if (this.listener != null) {
                this.listener.onDragEnd(this.latitudeE6, this.longitudeE6, this.accuracy);
            }

            this.recordFix();
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * The int values match Android's LocationProvider constants: 0 is out of service, 1
     * temporarily unavailable, 2 available. A gps status other than 2 clears gpsFixed, so network
     * updates are reported again.
     */
    @Override
    public void onStatusChanged(String provider, int i, Bundle bundle) {
        if ("gps".equals(provider)) {
            this.gpsFixed = i == 2;
        }

        if (!this.gpsFixed || "gps".equals(provider)) {
            // Out of service sets status 0 and calls onSelect(1) without stopping the request.
            if (i == 0) {
                this.status = 0;
                if (this.listener != null) {
                    this.listener.onSelect(1);
                }
            } else if (i == 1) {
                this.status = 1;
            } else if (this.latitudeE6 != 0 || this.longitudeE6 != 0) {
                this.status = 2;
            }

            this.recordFix();
        }

    }

    public int getLongitudeE6() {
        return this.longitudeE6;
    }

    public int getLatitudeE6() {
        return this.latitudeE6;
    }

    /**
     * Both coordinates must be non-zero to produce a position text. Example: latitudeE6 52520000
     * and longitudeE6 13405000 give "52.52 13.405 ", followed by the accuracy in brackets and a
     * status text.
     */
    public String getPositionText() {
        String text;
        if (this.longitudeE6 != 0 && this.latitudeE6 != 0) {
            text = (double)this.latitudeE6 / 1000000.0D + " " + (double)this.longitudeE6 / 1000000.0D + " ";
            if (this.accuracy > 0.0D) {
                text = text + "(" + this.accuracy + "m) ";
            }

            if (this.status == 3) {
                text = text + Texts.getText("GPS_LAST");
            } else {
                text = text + Texts.getText("GPS_ST_KOORAVAIL");
            }
        } else {
            text = Texts.getText("LOCATING_UNKNOWN");
        }

        return text;
    }

    public int getStatus() {
        return this.status;
    }

    public int getAccuracy() {
        return this.accuracy;
    }

    /**
     * Stops and forgets the shared tracker only when it belongs to ctrl; a tracker for another
     * context keeps running. The next getInstance then creates a new one.
     */
    public static void stopFor(AppContext ctrl) {
        if (instance != null && instance.context == ctrl) {
            if (instance != null) {
                instance.stop();
            }

            instance = null;
        }

    }

    /**
     * Logs the state only after start(). With status 2 it appends
     * "lon#lat#accuracy#clock#date#clock#date", taking the first clock/date pair from lastSnapshot
     * and the second from now. Once 50 entries are held, the oldest is dropped first.
     */
    private void recordFix() {
        if (this.started) {
            int lon = this.longitudeE6;
            int lat = this.latitudeE6;
            TalnolorDateTime dt = new TalnolorDateTime();
            String current;
            if (this.status == 2) {
                if (this.anchorLongitudeE6 == 0 && this.anchorLatitudeE6 == 0) {
                    this.anchorLongitudeE6 = lon;
                    this.anchorLatitudeE6 = lat;
                }

                current = lon + "#" + lat + "#" + this.getAccuracy() + "#" + Texts.formatClockOf(this.lastSnapshot) + "#" + this.formatDate(this.lastSnapshot) + "#" + Texts.formatClockOf(dt) + "#" + this.formatDate(dt);
                if (this.history.size() >= 50) {
                    this.history.removeElementAt(0);
                }

                this.history.addElement(current);
                // If neither coordinate moved more than the accuracy value since the previous
                // record, the previous record is removed. A standing period therefore keeps a
                // single entry whose start stays at lastSnapshot. Example: with accuracy 20,
                // anchor longitude 13405000 and new longitude 13405015, the move is within range
                // and the previous entry is dropped.
                if (Math.abs(lon - this.anchorLongitudeE6) <= this.getAccuracy() && Math.abs(lat - this.anchorLatitudeE6) <= this.getAccuracy() && this.history.size() > 1) {
                    this.history.removeElementAt(this.history.size() - 2);
                } else {
                    this.lastSnapshot = dt;
                }

                this.anchorLongitudeE6 = lon;
                this.anchorLatitudeE6 = lat;
            } else {
                // Without a fix the anchor is cleared. The next fix then sets the anchor to its
                // own position, so that fix counts as standing still.
                this.anchorLongitudeE6 = 0;
                this.anchorLatitudeE6 = 0;
                this.lastSnapshot = dt;
            }
        }

    }

    @Override
    public void onValueChanged(int id) {
        // Timeout: stop first, then hand the last position to the listener with onDragMove. The
        // listener is cleared before the stop, so it is not reset into a new request.
        if (id == 1) {
            MapInteractionListener stopDetected = this.listener;
            this.listener = null;
            this.stop();
            if (stopDetected != null) {
                stopDetected.onDragMove(this.latitudeE6, this.longitudeE6, this.accuracy);
            }
        }

    }

    /**
     * Begins history recording: the snapshot starts now, the anchor is cleared and the current
     * state is logged at once.
     */
    public void start() {
        this.lastSnapshot = new TalnolorDateTime();
        this.anchorLongitudeE6 = 0;
        this.anchorLatitudeE6 = 0;
        this.started = true;
        this.recordFix();
    }

    /**
     * Returns the live Vector that recordFix keeps changing.
     */
    public Vector getHistory() {
        return this.history;
    }

    /**
     * Concatenates field 1, field 2 plus one and field 5 of dt, padding the last two to two
     * digits; for example, field 2 equal to 2 yields "03".
     */
    private String formatDate(TalnolorDateTime dt) {
        StringBuffer ret = new StringBuffer();
        ret.append(dt.getField(1));
        if (dt.getField(2) + 1 < 10) {
            ret.append("0");
        }

        ret.append(dt.getField(2) + 1);
        if (dt.getField(5) < 10) {
            ret.append("0");
        }

        ret.append(dt.getField(5));
        return ret.toString();
    }
}
