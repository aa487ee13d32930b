/*
 * Shows live trains on the Google map behind a MapController. start() launches a data thread that
 * keeps replacing trains with provider results, using the vehicles and searchRadius that
 * RefreshTask publishes. It also launches a position thread that posts RefreshTask to the UI
 * thread, spaced by the last updateDuration. stop() ends both threads and removes every marker.
 * Taps and marker clicks select a train, and showTrain builds its title and status text and may
 * move the camera. State shared across threads is guarded by the markers and trains locks or is
 * volatile, and the static mode flags set here are read by TrainMarker.
 */
package de.talnolor.android.livemap3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b.a_2;
import com.google.android.gms.maps.b.aa;
import com.google.android.gms.maps.b.b;
import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b.o;
import com.google.android.gms.maps.b.p;
import com.google.android.gms.maps.b.z;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Texts;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class TrainOverlay
{

    /**
     * Set from activateLineLiveMaps on each construction. It picks label icons in marker mode and
     * turns on category filtering in RefreshTask.
     */
    static boolean showDelayText;

    /**
     * True only when the config value LIVEMAP_TRAINS_AS_MARKER is exactly "1".
     */
    static boolean trainsAsMarkers;

    private static a_2 transparentIcon;

    /**
     * Loaded once per process. It is shrunk only if marker mode was on at that first load.
     */
    static Bitmap arrowBitmap;

    private Thread positionThread;

    private Thread dataThread;

    AppContext context;

    MapController mapHost;

    String selectedTrainId;

    com.google.android.gms.maps.b.o selectedMarker;

    /**
     * Keyed by train id. Every reader and writer synchronizes on this table.
     */
    Hashtable<String, TrainMarker> markers = new Hashtable<String, TrainMarker>();

    /**
     * Written on the UI thread by RefreshTask and read by the data thread, hence volatile.
     */
    volatile ItemSnapshot[] vehicles;

    volatile boolean running;

    volatile long updateDuration = 0;

    z trainLayer;

    /**
     * Time of the last showTrain call for the selected train, which RefreshTask uses to refocus it
     * every 60 s.
     */
    long lastFocusTime;

    /**
     * Both stacks are filled by a RefreshTask scan and drained, last in first out, by later runs.
     */
    Stack<TrainInfo> pendingAdditions = new Stack<TrainInfo>();

    Stack<TrainInfo> pendingRemovals = new Stack<TrainInfo>();

    protected boolean zoomChanged = false;

    /**
     * Set while updateSelectedMarker's camera move runs. While it is set, RefreshTask does not
     * move the camera.
     */
    volatile boolean cameraMoving = false;

    protected float lastScale;

    int searchRadius;

    boolean paused;

    /**
     * Replaced by the data loop with each non-null result. RefreshTask iterates it while holding
     * its lock.
     */
    List<TrainInfo> trains = new LinkedList<TrainInfo>();

    public TrainOverlay(MapController mapController, AppContext context)
    {
        mapHost = mapController;
        this.context = context;
        showDelayText = context.getController().activateLineLiveMaps();
        trainsAsMarkers = "1".equals(context.getController().getConfig("LIVEMAP_TRAINS_AS_MARKER"));
        if (arrowBitmap == null)
        {
            arrowBitmap = new CachedImage(context, "haf_linelivemaparrow").getBitmap();
            // The icon offset uses the unscaled arrow height, so 60 px gives 60 * 67 / 100 = 40
            // even when marker mode then shrinks the bitmap to 45.
            TrainProvider.getInstance(context).setIconOffset(arrowBitmap.getHeight() * 67 / 100);
            if (trainsAsMarkers)
            {
                arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, arrowBitmap.getWidth() * 3 / 4, arrowBitmap.getHeight() * 3 / 4, true);
            }
        }
    }

    public void start()
    {
        // The running guard keeps repeated calls from starting extra threads.
        if (!running)
        {
            if (transparentIcon == null)
            {
                // Loaded once. In line mode it is the icon of the separate marker that carries the
                // selected train's title.
                transparentIcon = b.a(BitmapFactory.decodeResource(context.getTalnolorApp().getResources(), R.drawable.haf_transparent_normal));
            }
            running = true;
            positionThread = new Thread(new PositionUpdater(this));
            positionThread.start();
            dataThread = new Thread(new DataUpdater(this));
            dataThread.start();
            ((MapView) mapHost.getMapView()).a().a(true);
        }

        DisplayMetrics dm = context.getTalnolorApp().getApplicationContext().getResources().getDisplayMetrics();
        // A new tile layer is created on every call, even when already running. It starts with
        // a(false) until RefreshTask calls a(newShowTrains) on it.
        trainLayer = ((MapView) mapHost.getMapView()).a().a(new aa().a(TrainTileProvider.create(dm.densityDpi, context)));
        trainLayer.a(100);
        trainLayer.a(false);
    }

    public void stop()
    {
        if (running)
        {
            // Clearing running first makes both loops and any queued RefreshTask exit. The
            // interrupts wake the position thread from its sleep.
            running = false;
            positionThread.interrupt();
            dataThread.interrupt();
            TrainProvider.getInstance(context).stop();
            ((MapView) mapHost.getMapView()).a().a(false);
            synchronized (markers)
            {
                Enumeration<String> ids = markers.keys();
                while (ids.hasMoreElements())
                {
                    String id = ids.nextElement();
                    TrainMarker marker = markers.get(id);
                    marker.removeMarkers();
                }
                markers.clear();
                // In marker mode the selected marker is a train's rotatingMarker and was already
                // removed above, so only line mode removes it separately.
                if (!trainsAsMarkers && selectedMarker != null)
                {
                    selectedMarker.a();
                }
                selectedMarker = null;
                selectedTrainId = null;
            }
        }
        if (trainLayer != null)
        {
            trainLayer.a();
        }
    }

    final void runPositionLoop()
    {
        while (running)
        {
            context.getTalnolorApp().runOnUiThread(new RefreshTask(this));
            try
            {
                // The wait is twice the last run, but at least 100 ms: a 300 ms run gives 600 ms
                // and a 20 ms run gives 100 ms. An interrupt only ends the sleep early.
                Thread.sleep(Math.max(100, 2 * updateDuration));
            }
            catch (InterruptedException e)
            {}
        }
    }

    final void runDataLoop()
    {
        while (running)
        {
            // A null result keeps the previous list. The loop does not sleep, only yields between
            // fetches.
            List<TrainInfo> newTrains = TrainProvider.getInstance(context).getTrains(vehicles, searchRadius);

            synchronized (trains)
            {
                if (newTrains != null)
                {
                    trains = newTrains;
                }
            }
            Thread.yield();
        }
    }

    public void onCameraChanged(com.google.android.gms.maps.b.c cameraUpdate)
    {
        TrainProvider.getInstance(context).onCameraChanged();
    }

    public boolean selectPosition(k position, boolean allowSimpleTapSelect)
    {
        boolean foundTrain = false;
        // The old selection is cleared first, so any tap deselects even when no train is hit.
        selectedTrainId = null;
        if (!trainsAsMarkers && selectedMarker != null)
        {
            selectedMarker.a();
        }
        selectedMarker = null;
        TrainProvider.getInstance(context).setSelectedTrain(null);
        // Hits are looked for only in line mode without simple-tap selection. The first marker
        // whose delayMarker passes c().a(position) is shown and centred. Markers without a delay
        // arrow cannot be hit.
        if (!trainsAsMarkers && !allowSimpleTapSelect)
        {
            synchronized (markers)
            {
                Enumeration<String> ids = markers.keys();
                while (ids.hasMoreElements())
                {
                    String id = ids.nextElement();
                    TrainMarker m = markers.get(id);
                    if (m != null && m.delayMarker != null && m.delayMarker.c().a(position))
                    {
                        showTrain(TrainProvider.getInstance(context).getTrain(id), m, true, false);
                        return true;
                    }
                }
            }
        }
        return foundTrain;
    }

    final void showTrain(TrainInfo train, TrainMarker m, boolean center, boolean fullCenter)
    {
        // A null train leaves the current selection untouched.
        if (train != null)
        {
            selectedTrainId = train.getId();

            // In marker mode the selected marker belongs to a train and must stay on the map.
            if (!trainsAsMarkers && selectedMarker != null)
            {
                selectedMarker.a();
            }

            c map = ((MapView) mapHost.getMapView()).a();

            String title = train.getTitle();
            if (train.getDestination() != null && train.getDestination().length() > 0)
            {
                // The destination, when present, is appended after an arrow, as in title + " → " +
                // destination.
                title = title + " \u2192 " + train.getDestination();
            }

            StringBuilder text = new StringBuilder();
            if (train.getDelay() != null && train.getDelay().length() > 0)
            {
                if ("1".equals(context.getController().getConfig("LIVEMAP_DELAY_FULL_TEXTS")))
                {
                    try
                    {
                        // With full texts on, a negative delay gives the early text, a positive
                        // one the delay text and zero the in-time text. A non-numeric delay adds
                        // nothing because the parse fails.
                        int delay = Integer.parseInt(train.getDelay());
                        if (delay < 0)
                        {
                            text.append(Texts.getFormattedText("LINELIVEMAP_EARLY", new String[] { delay + "" }) + "\n");
                        }
                        else if (delay > 0)
                        {
                            text.append(Texts.getFormattedText("LINELIVEMAP_DELAY", new String[] { delay + "" }) + "\n");
                        }
                        else
                        {
                            text.append(Texts.getText("LINELIVEMAP_INTIME") + "\n");
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    // Without full texts the raw delay is shown with the minutes label, for
                    // example "5" followed by the OV_MIN text.
                    text.append(train.getDelay() + " " + Texts.getText("OV_MIN") + "\n");
                }
            }


            if (train.isSpecialState())
            {
                int bitmask = train.getFlags();
                // Flags 0x0C add both lines. Flags 0x08 alone add neither, because 0x08 shares no
                // bit with 0x16.
                if ((bitmask & 0x16) != 0 && (bitmask & 0x04) != 0)
                {
                    text.append(Texts.getText("DBZUGRADAR_ZPFLAG_TEXT_TRAIN_STAYS") + "\n");
                }
                if ((bitmask & 0x16) != 0 && (bitmask & 0x08) != 0)
                {
                    text.append(Texts.getText("DBZUGRADAR_ZPFLAG_TEXT_TRAIN_STAYS_MAP") + "\n");
                }
            }

            // drop the trailing line break
            if (text.length() > 0)
            {
                text.deleteCharAt(text.length() - 1);
            }

            if (trainsAsMarkers)
            {
                selectedMarker = m.rotatingMarker;
                selectedMarker.a(title);
                if (text.length() > 0)
                {
                    selectedMarker.b(text.toString());
                }
            }
            else
            {
                // In line mode a new marker built from m.lineMarker.b(), the title and the
                // transparent icon carries the text.
                p markerOptions = new p().a(m.lineMarker.b()).a(title).a(transparentIcon).a(true);
                if (text.length() > 0)
                {
                    markerOptions.b(text.toString());
                }

                selectedMarker = map.a(markerOptions);
            }

            // With the listener on, a full-centre request calls onStart and any other call passes
            // the id to showError. Otherwise auto-pan calls c() on the selected marker.
            if (context.getController().useTrainInfoListener() == true)
            {
                if (fullCenter)
                {
                    mapHost.getListener().onStart();
                }
                else
                {
                    mapHost.getListener().showError(selectedTrainId);
                }
            }
            else if (mapHost.isAutoPan() == true)
            {
                selectedMarker.c();
            }
            // Only explicit selections centre here. RefreshTask's periodic calls pass false.
            if (center)
            {
                map.b(b_2.a(trainsAsMarkers ? selectedMarker.b() : m.lineMarker.b()));
            }
        }
    }

    public String getTrainIdForMarker(o marker)
    {
        // Only the current selected marker maps back to an id.
        if (marker.equals(selectedMarker) && selectedTrainId != null)
        {
            return selectedTrainId;
        }
        return null;
    }

    public void updateSelectedMarker(boolean showInfoWindow)
    {
        if (selectedMarker != null && selectedTrainId != null)
        {
            if (showInfoWindow == true)
            {
                final c map = ((MapView) mapHost.getMapView()).a();
                // The flag is raised before the move starts, and CameraCallback clears it, so
                // RefreshTask's camera tracking cannot override this move.
                cameraMoving = true;
                TrainInfo train = TrainProvider.getInstance(context).getTrain(selectedTrainId);
                // The target uses the marker's b() with the fixed values 17 and 90, and the
                // train's heading, or 0 when the provider no longer knows the train.
                map.a(b_2.a(new com.google.android.gms.maps.b.c(selectedMarker.b(), 17, 90, train != null ? train.getHeading() : 0)),
                        new CameraCallback(this));
            }
        }
    }

    public boolean selectMarker(o marker)
    {
        // Only marker mode handles marker clicks. In line mode the selection is left alone and
        // false is returned.
        if (trainsAsMarkers == true)
        {
            synchronized (markers)
            {
                Enumeration<String> ids = markers.keys();
                selectedTrainId = null;
                selectedMarker = null;
                TrainProvider.getInstance(context).setSelectedTrain(null);
                while (ids.hasMoreElements())
                {
                    String id = ids.nextElement();
                    TrainMarker m = markers.get(id);
                    if (m != null && marker.equals(m.rotatingMarker))
                    {
                        showTrain(TrainProvider.getInstance(context).getTrain(id), m, true, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setPaused(boolean paused)
    {
        // RefreshTask reads this on its next run to decide whether the tile layer is wanted.
        this.paused = paused;
    }

}
