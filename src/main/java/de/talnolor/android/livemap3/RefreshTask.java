/*
 * Runs on the UI thread, posted by runPositionLoop, and brings the overlay's marker table in line
 * with the train list that the data thread fetched. Each run does one of three jobs: drain
 * pendingRemovals, drain pendingAdditions, or scan every train to move existing markers and fill
 * both queues. A change of scale forces the scan. The whole run holds the markers lock and the
 * scan also holds the trains lock. Each job stops after about one second, and the time taken goes
 * to updateDuration, which paces the next run.
 */
package de.talnolor.android.livemap3;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b.l;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c;

import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.android.livemap2.ItemSnapshot;

import java.util.Collection;

class RefreshTask implements Runnable
{
    final TrainOverlay owner;

    RefreshTask(TrainOverlay run)
    {
        owner = run;
    }

    public void run()
    {
        // The train tile layer is wanted only while the overlay is not paused and the provider
        // reports itself active.
        boolean newShowTrains = !owner.paused && TrainProvider.getInstance(owner.context).isActive();
        // Selections and zoom are copied into fields that the data thread passes to getTrains; the
        // zoom is truncated, so 12.7 becomes a searchRadius of 12.
        owner.vehicles = owner.mapHost.getSelections();
        owner.searchRadius = (int) owner.mapHost.getZoom();
        // a(newShowTrains) is called only when the wanted state differs from what c() reports, so
        // an unchanged state makes no call.
        if (newShowTrains && !owner.trainLayer.c() || (!newShowTrains && owner.trainLayer.c()))
        {
            owner.trainLayer.a(newShowTrains);
        }
        // stop, selectPosition and selectMarker lock the same table, so none of them can change
        // markers while a run is using them.
        synchronized (owner.markers)
        {
            long zpFilters = TrainProvider.getInstance(owner.context).getProductFilter();
            long now = System.currentTimeMillis();
            c map = ((MapView) owner.mapHost.getMapView()).a();
            l visibleRegion = map.f().a().f;
            // In marker mode this is always 0, so only line mode can trigger a rescale.
            float newScale = TrainMarker.calculateScale(visibleRegion, owner.mapHost, owner.context);
            // Once set, zoomChanged stays set until a scan finishes, and it keeps the two queues
            // from being drained before that scan.
            if (!owner.zoomChanged && owner.lastScale != newScale)
            {
                owner.zoomChanged = true;
            }
            // each run works on one step only (removals, additions or updates) and for at most one second
            if (owner.zoomChanged || owner.pendingRemovals.isEmpty())
            {
                // Additions are drained before a scan starts, unless the scale changed, in which
                // case the scan runs first.
                if (owner.zoomChanged || owner.pendingAdditions.isEmpty())
                {
                    synchronized (owner.trains)
                    {
                        // values() is a live view of the table, not a copy. Every marker starts
                        // the scan unmarked, updateMarker marks it again, and any marker still
                        // unmarked after a full pass is dropped.
                        Collection<TrainMarker> unvisited = owner.markers.values();
                        for (TrainMarker m : unvisited)
                        {
                            m.visible = false;
                        }
                        boolean timedOut = false;
                        for (TrainInfo ti : owner.trains)
                        {
                            // A stop in the middle of a run leaves without writing updateDuration.
                            if (!owner.running)
                            {
                                return;
                            }
                            // With showDelayText off, every train counts as visible. Otherwise a
                            // train with a category is visible only if every bit of its mask is in
                            // the filter: mask 0b0100 with filters 0b0110 passes, but with filters
                            // 0b0010 it fails.
                            boolean visible = !(owner.showDelayText && ti.getCategory() != null) || ((ti.getCategory().getMask() & zpFilters) == ti.getCategory().getMask());

                            // Skipped trains leave their marker unmarked, so a full pass queues
                            // that marker for removal.
                            if (owner.mapHost.hasItems() && visible && ti.getId() != null && !ti.getId().equals(owner.selectedTrainId))
                            {
                                continue;
                            }

                            ItemSnapshot snap = ti.updatePosition(true);
                            if (snap == null)
                            {
                                continue;
                            }
                            // Both snapshot values are divided by 1e6, so 52520008 becomes
                            // 52.520008.
                            k position = new k(((double) snap.getWidth()) / 1e6, ((double) snap.getHeight()) / 1e6);

                            TrainMarker m = owner.markers.get(ti.getId());
                            if (m == null)
                            {
                                // A train with no marker is only queued. It is created on a later
                                // run, and not during a rescale.
                                if (!owner.zoomChanged && visible)
                                {
                                    owner.pendingAdditions.add(ti);
                                }
                            }
                            else
                            {

                                // Hiding does not set visible, so a marker that is filtered out or
                                // outside the region is also queued for removal after a full pass.
                                if (visible && visibleRegion.a(position))
                                {

                                    m.updateMarker(map, position, newScale, now, ti);

                                }
                                else
                                {
                                    m.hideMarkers();

                                }
                                // The first time the selected train is seen, showTrain runs
                                // without centering. After that it runs again once more than 60000
                                // ms have passed since lastFocusTime, for example after 61000 ms,
                                // with fullCenter set.
                                if (ti.getId().equals(owner.selectedTrainId))
                                {
                                    boolean centered = false;
                                    if (owner.selectedMarker != null
                                            && now - owner.lastFocusTime > 60000)
                                    {
                                        centered = true;
                                    }
                                    if (owner.selectedMarker == null || centered)
                                    {
                                        owner.showTrain(ti, m, false, centered);
                                        owner.lastFocusTime = now;
                                    }
                                    owner.selectedMarker.a(position);
                                    // The camera follows the train and keeps the old c and d
                                    // values, but only while no move started by
                                    // updateSelectedMarker is running.
                                    if (owner.mapHost.hasOverlays() && !owner.cameraMoving)
                                    {
                                        com.google.android.gms.maps.b.c oldCam = map.a();
                                        map.a(b_2.a(new com.google.android.gms.maps.b.c(
                                                position,
                                                oldCam.c,
                                                oldCam.d,
                                                ti.getHeading())));
                                    }
                                }
                            }
                            // The budget is counted from the start of the run and checked after
                            // each train, so a slow pass stops at the first train that ends past
                            // 1000 ms.
                            long currentDuration = (System.currentTimeMillis() - now);
                            if (currentDuration >= 1000)
                            {
                                timedOut = true;

                                break;
                            }
                        }
                        // A pass that timed out saw only some of the trains, so unmarked markers
                        // are not proof that their trains are gone.
                        if (!owner.zoomChanged && !timedOut)
                        {
                            for (TrainMarker m : unvisited)
                            {
                                if (!m.visible)
                                {
                                    owner.pendingRemovals.add(m.train);
                                }
                            }
                        }
                        if (owner.zoomChanged)
                        {
                            owner.zoomChanged = false;
                            owner.lastScale = newScale;
                            // When a rescale pass times out, every marker is queued for removal.
                            // Later scans then find no marker for those trains and queue them to
                            // be created again at the new scale.
                            if (timedOut)
                            {
                                for (TrainMarker m : unvisited)
                                {
                                    owner.pendingRemovals.add(m.train);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Each queued train is checked again against the selection and the filter,
                    // because either may have changed since it was queued.
                    while (!owner.pendingAdditions.isEmpty())
                    {
                        if (System.currentTimeMillis() - now >= 1000)
                        {
                            break;
                        }

                        if (!owner.running)
                        {
                            return;
                        }

                        TrainInfo ti = owner.pendingAdditions.pop();

                        if (owner.mapHost.hasItems() && ti.getId() != null && !ti.getId().equals(owner.selectedTrainId))
                        {
                            continue;
                        }

                        if (owner.showDelayText && ti.getCategory() != null && (ti.getCategory().getMask() & zpFilters) != ti.getCategory().getMask())
                        {
                            continue;
                        }

                        ItemSnapshot snap = ti.updatePosition(true);
                        if (snap == null)
                        {
                            continue;
                        }

                        k position = new k(((double) snap.getWidth()) / 1e6, ((double) snap.getHeight()) / 1e6);

                        // Trains whose position fails visibleRegion.a are dropped from the queue.
                        // A later scan can queue them again.
                        if (!visibleRegion.a(position))
                        {
                            continue;
                        }

                        TrainMarker m = new TrainMarker(owner.context);

                        m.createMarker(map, position, newScale, ti);

                        owner.markers.put(ti.getId(), m);
                    }
                }
            }
            else
            {
                // Ids that no longer have a marker are popped and ignored.
                while (!owner.pendingRemovals.isEmpty())
                {
                    if (System.currentTimeMillis() - now >= 1000)
                    {
                        break;
                    }

                    if (!owner.running)
                    {
                        return;
                    }

                    TrainInfo ti = owner.pendingRemovals.pop();

                    String id = ti.getId();
                    TrainMarker m = owner.markers.get(id);
                    if (m != null)
                    {
                        m.removeMarkers();
                        owner.markers.remove(id);
                    }
                }
            }
            // runPositionLoop waits twice this long before the next run.
            owner.updateDuration = (System.currentTimeMillis() - now);
        }
    }
}
