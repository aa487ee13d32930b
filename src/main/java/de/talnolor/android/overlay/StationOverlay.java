/*
 * Keeps track of the station selected on the live map and picks one when the user taps. A tap
 * first looks for the nearest route stop or listed stop within a screen radius. Failing that, it
 * tries offline stop data, a background station search or reverse geocoding. Every match goes
 * through showStation, which posts a ShowStationTask to the UI thread. Highlight changes are
 * likewise posted as SelectStationTask and UpdateSelectionTask, each given the selection reference
 * as it was when posted.
 */
package de.talnolor.android.overlay;

import android.graphics.Point;

import de.talnolor.android.TalnolorConverter;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.android.livemap2.LiveMapRoute;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.framework.AppContext;
import de.talnolor.handle.Session;
import de.talnolor.handle.Stop;
import de.talnolor.main.Location2;

import java.util.Vector;

public class StationOverlay extends OverlayBase {

    private Location2 selected;
    private boolean enabled;

    public StationOverlay(final LiveMapScreen screen, final AppContext appContext, final MapView2 mapView) {
        super(screen, appContext, mapView);
    }

    @Override
    public void onShow() {
        super.onShow();
        showSelected();
    }

    @Override
    public void onHide() {
        super.onHide();
        updateHighlight();
    }

    public void setSelectedStation(final Location2 station) {
        // The previous selection is checked before it is replaced, so UpdateSelectionTask deals
        // with the old station, not the new one.
        updateHighlight();
        selected = station;
        if (station != null) {
            showSelected();
        }
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void showSelected() {
        if (isShown()) {
            // The reference is copied, so the posted task uses the selection at posting time even
            // if selected changes before the task runs.
            final Location2 l = selected;
            appContext.getTalnolorApp().runOnUiThread(new SelectStationTask(this, l));
        }
    }

    private void updateHighlight() {
        if (selected != null) {
            final Location2 l = selected;
            boolean stillListed = false;
            for (final Location2 stop : screen.getStops()) {
                // Stops are compared by identity, so an equal but distinct Location2 counts as no
                // longer listed.
                if (stop == selected) {
                    stillListed = true;
                    break;
                }
            }
            appContext.getTalnolorApp().runOnUiThread(new UpdateSelectionTask(this, stillListed, l));
        }
    }

    public void centerOnSelected() {
        if (selected != null && mapView != null) {
            mapView.zoomTo(selected.getOriginY(), selected.getOriginX(), 12, false);
            mapView.hideItem(selected);
        }
    }

    public Location2 getSelected() {
        return selected;
    }

    @Override
    public void onTap(final int lat, int lon) {
        if (!screen.isCompactMode() && !"1".equals(appContext.getController().getConfig("DONT_SELECT_STATIONS_FROM_MAP"))) {
            // && binds tighter than ||, so the wider place search runs when the screen is active,
            // or when it has neither stops nor routes.
            selectNear(lat, lon, screen.isActive() || screen.getStops().isEmpty() && screen.getRoutes().isEmpty());
        }
    }

    final void showStation(final Location2 match) {
        appContext.getTalnolorApp().runOnUiThread(new ShowStationTask(this, match));
    }

    private void selectNear(final int lat, final int lon, final boolean searchPlaces) {
        Location2 match = null;
        final Point p = mapView.getScreenPoint(lat, lon);

        double min = Double.MAX_VALUE;

        final Vector<LiveMapRoute> routes = screen.getRoutes();
        if (!routes.isEmpty()) {
            for (final LiveMapRoute r : routes) {
                for (final ItemSnapshot s : r.getStops()) {
                    final double dist = distance(p, mapView.getScreenPoint(s.width, s.height));
                    // A route stop qualifies only within 30 dp (for example 60 px at density 2)
                    // and only with a non-empty title. It must also be at zoom 10 or more, unless
                    // it has an icon.
                    if (dist < min && dist < 30 * appContext.getContext().getResources().getDisplayMetrics().density && (mapView.getZoom() >= 10 || s.icon != null) &&
                            s.title != null && !s.title.equals("")) {
                        min = dist;
                        match = s.toItem();
                    }
                }
            }
        }

        final Vector<Location2> stops = screen.getStops();
        if (!stops.isEmpty()) {
            for (final Location2 loc : stops) {
                final double dist = distance(p, mapView.getScreenPoint(loc.getOriginY(), loc.getOriginX()));
                // Listed stops are checked after route stops and must be strictly closer than the
                // best so far to replace it.
                if (dist < min && dist < 30 * appContext.getContext().getResources().getDisplayMetrics().density) {
                    min = dist;
                    match = loc;
                }
            }
        }

        if (match != null) {
            showStation(match);
        } else {
            if (searchPlaces && appContext.getController().isOfflineDataAvailable() && mapView.getZoom() < 14.5) {
                // look for a nearby stop in the local data
                Session.isInRange(lon, lat, 0);
                Stop s = null;
                for (int i = 0; i < Session.getCount(); i++) {
                    s = Session.getStopAt(i);
                    if (TalnolorConverter.matchesLocationId(s)) {
                        break;
                    }
                    s.close();
                    s = null;
                }
                if (s != null) {
                    match = TalnolorConverter.locationToMatch(s);
                    s.close();
                }
                // The session is reset after the scan whether or not a stop was found.
                Session.reset();

                if (match != null) {
                    showStation(match);
                    return;
                }
            }

            // The online search runs when place search is allowed and either GIS_AVAIL is not "1"
            // or the zoom is below 14.5.
            if (match == null && searchPlaces && (!"1".equals(appContext.getController().getConfig("GIS_AVAIL")) || mapView.getZoom() < 14.5)) {
                final Location2 info = new Location2("");
                info.setOriginX(lon);
                info.setOriginY(lat);
                info.setType(1);
                final int mode;
                if ("1".equals(appContext.getController().getConfig("ACTIVATE_LIVEMAPS"))) {
                    mode = TrainProvider.getInstance(appContext).getZugPosMode();
                } else {
                    // Without live maps, the search mode depends on zoom: 1 below 14.5, otherwise
                    // 0.
                    mode = (mapView.getZoom() < 14.5) ? 1 : 0;
                }
                new Thread(new LoadStationTask(this, info, mode)).start();
            } else if (match == null && (!appContext.getController().hasKey("GIS_AVAIL") || !appContext.getController().getConfig("GIS_AVAIL").equals("0"))) {
                new Thread(new GeocodeTask(this, lat, lon)).start();
            }
        }
    }

    private static double distance(final Point p1, final Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

}
