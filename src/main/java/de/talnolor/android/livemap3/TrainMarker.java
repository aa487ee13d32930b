/*
 * Holds the map objects for one train in one of two modes chosen by TrainOverlay.trainsAsMarkers.
 * In marker mode a single marker shows an icon picked from 16 pre-rendered rotation steps. In line
 * mode a scaled line marker is shown with optional delay and stop arrows. Static caches and icons
 * are shared by all instances and built on first use. createMarker must run before updateMarker,
 * hideMarkers or removeMarkers, because those methods use the objects it creates. RefreshTask
 * reads and clears the visible flag to find markers whose trains have gone.
 */
package de.talnolor.android.livemap3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.util.TypedValue;

import com.google.android.gms.maps.b.a_2;
import com.google.android.gms.maps.b.b;
import com.google.android.gms.maps.b.h;
import com.google.android.gms.maps.b.i;
import com.google.android.gms.maps.b.k;
import com.google.android.gms.maps.b.l;
import com.google.android.gms.maps.b.o;
import com.google.android.gms.maps.b.p;
import com.google.android.gms.maps.c;

import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;

import java.util.Hashtable;

final class TrainMarker
{

    /**
     * Used only in line mode, so that each distinct train bitmap goes through b.a only once.
     */
    private static Hashtable<Bitmap, a_2> bitmapIconCache;

    /**
     * Used only in marker mode. The key is the label, or the image index plus "p", followed by the
     * rotation step, so image index 7 at step 3 gives "7p3".
     */
    private static Hashtable<String, a_2> textIconCache;

    private static a_2 arrowIcon;

    private static a_2 stopIcon;

    /**
     * arrowScale is the arrow bitmap's height and bitmapHeight is the first train bitmap's height.
     * Their ratio sizes the arrows against the line marker: 60 / 40 at newScale 100 gives 150.
     */
    private static float arrowScale = 0f;

    private static float bitmapHeight = 0f;

    /**
     * Set by createMarker and updateMarker. RefreshTask clears it at the start of each scan.
     */
    public boolean visible;

    public h lineMarker;

    public h delayMarker;

    public h stopMarker;

    public o rotatingMarker;

    public TrainInfo train;

    /**
     * Lets updateMarker skip the icon lookup when the rotation step has not changed.
     */
    private int lastRotation;

    /**
     * In line mode the result is a size of 3 mm, or 4 mm while AppHelper.busy, converted to
     * pixels, divided by the map view's diagonal in pixels and multiplied by the metres between
     * the points read from visibleRegion.c and visibleRegion.b. For example, 30 px over a 600x800
     * view (diagonal 1000) across 5000 m gives 150. In marker mode the result is 0.
     */
    public static float calculateScale(l visibleRegion, MapController mapController, AppContext context)
    {
        float newScale = 0;
        if (!TrainOverlay.trainsAsMarkers)
        {
            float[] distance = new float[3];
            Location
                    .distanceBetween(visibleRegion.c.b, visibleRegion.c.c, visibleRegion.b.b, visibleRegion.b.c, distance);
            newScale = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    (AppHelper.busy ? 4f : 3f),
                    context.getTalnolorApp().getResources().getDisplayMetrics())
                    / (float) Math
                            .sqrt((mapController.getMapView().getWidth() * mapController.getMapView().getWidth()) + (mapController
                                    .getMapView().getHeight() * mapController.getMapView().getHeight())) * distance[0];
        }
        return newScale;
    }

    /**
     * Only the cache for the current mode is created. The arrow icons are built on the first
     * construction. Any exception is swallowed and leaves arrowIcon null, so createMarker adds no
     * arrows and the next construction tries again.
     */
    public TrainMarker(AppContext context)
    {
        if (TrainOverlay.trainsAsMarkers && textIconCache == null)
        {
            textIconCache = new Hashtable<String, a_2>();
        }
        if (!TrainOverlay.trainsAsMarkers && bitmapIconCache == null)
        {
            bitmapIconCache = new Hashtable<Bitmap, a_2>();
        }
        if (arrowIcon == null)
        {
            try
            {
                arrowScale = TrainOverlay.arrowBitmap.getHeight();
                arrowIcon = b.a(TrainOverlay.arrowBitmap);
                CachedImage stopArrowPicture = new CachedImage(context, "haf_linelivemaparrowstop");
                if (!stopArrowPicture.isBroken())
                {
                    stopIcon = b.a(stopArrowPicture.getBitmap());
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void removeMarkers()
    {
        if (TrainOverlay.trainsAsMarkers)
        {
            // In marker mode there is only the one rotating marker to remove. The arrows are
            // optional in line mode, but lineMarker must exist.
            rotatingMarker.a();
        }
        else
        {
            lineMarker.a();
            if (delayMarker != null)
            {
                delayMarker.a();
            }

            if (stopMarker != null)
            {
                stopMarker.a();
            }
        }
    }

    public void hideMarkers()
    {
        if (TrainOverlay.trainsAsMarkers)
        {
            // Hiding leaves the visible flag unchanged, so RefreshTask still treats a hidden
            // marker as not seen.
            rotatingMarker.a(false);
        }
        else
        {
            lineMarker.a(false);
            if (delayMarker != null)
            {
                delayMarker.a(false);
            }

            if (stopMarker != null)
            {
                stopMarker.a(false);
            }
        }
    }

    public void updateMarker(c map, k position, float newScale, long now, TrainInfo ti)
    {
        int newRot;
        visible = true;
        if (TrainOverlay.trainsAsMarkers)
        {
            rotatingMarker.a(position);
            // A train in a special state spins one full turn every 2000 ms: now % 2000 = 500 gives
            // 90. Any other train takes the camera's e_2 value.
            rotatingMarker.a(ti.isSpecialState() ? (now % 2000 * 360 / 2000) : map.a().e_2);
            newRot = rotationIndex(ti.getHeading(), map.a().e_2);
            if (newRot != lastRotation)
            {
                lastRotation = newRot;
                a_2 newIcon = textIconCache.get((TrainOverlay.showDelayText ? ti.getLabel() : ti.getImageIndex() + "p") + newRot);
                // If no icon was rendered for this key, the old icon stays in place, but
                // lastRotation has already moved on.
                if (newIcon != null)
                {
                    rotatingMarker.a(newIcon);
                }
            }
        }
        else
        {
            lineMarker.a(position);
            lineMarker.a(newScale);
            lineMarker.b(ti.isSpecialState() ? (now % 2000 * 360 / 2000) : map.a().e_2);
            if (delayMarker != null)
            {
                delayMarker.a(position);
                delayMarker.a(arrowScale / bitmapHeight * newScale);
                delayMarker.b(ti.getHeading());
            }
            if (stopMarker != null)
            {
                stopMarker.a(position);
                stopMarker.a(arrowScale / bitmapHeight * newScale);
                stopMarker.b(ti.getHeading());
            }
            lineMarker.a(true);
            // A standing train shows the stop arrow and shows the delay arrow only when there is
            // no stop arrow. A moving train shows the delay arrow and hides the stop arrow.
            if (ti.isStanding())
            {
                if (delayMarker != null)
                {
                    delayMarker.a(stopMarker == null);
                }

                if (stopMarker != null)
                {
                    stopMarker.a(true);
                }
            }
            else
            {
                if (delayMarker != null)
                {
                    delayMarker.a(true);
                }

                if (stopMarker != null)
                {
                    stopMarker.a(false);
                }
            }
        }
    }

    public void createMarker(c map, k position, float newScale, TrainInfo ti)
    {
        if (TrainOverlay.trainsAsMarkers)
        {
            // The icon is looked up by the current step. On a miss all 16 steps are rendered and
            // cached, and the matching one is kept.
            int rot = rotationIndex(ti.getHeading(), map.a().e_2);
            String iconIndex = TrainOverlay.showDelayText ? ti.getLabel() : ti.getImageIndex() + "p";
            a_2 newIcon = textIconCache.get(iconIndex + rot);
            if (newIcon == null)
            {
                // render the icon once for each of the 16 rotation steps
                Bitmap trainPicture = ti.getBitmap();
                // The train picture is shrunk to three quarters, so 40x40 becomes 30x30.
                Bitmap smallTrainPicture = Bitmap.createScaledBitmap(trainPicture, trainPicture.getWidth() * 3 / 4, trainPicture.getHeight() * 3 / 4, true);
                for (int i = 0; i < 16; i++)
                {
                    Bitmap newBitmap = Bitmap
                            .createBitmap(TrainOverlay.arrowBitmap.getWidth(), TrainOverlay.arrowBitmap.getHeight(), TrainOverlay.arrowBitmap.getConfig());
                    newBitmap.eraseColor(0);
                    Canvas canvas = new Canvas(newBitmap);
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    Matrix matrix = new Matrix();
                    // Step i turns the arrow by 22.5 degrees times i around its centre, so i = 4
                    // gives 90 degrees. The train picture is drawn on top, unrotated and centred.
                    matrix.postRotate(360f * i / 16, newBitmap.getWidth() / 2, newBitmap.getHeight() / 2);
                    canvas.drawBitmap(TrainOverlay.arrowBitmap, matrix, paint);
                    canvas.drawBitmap(smallTrainPicture, (TrainOverlay.arrowBitmap.getWidth() - smallTrainPicture.getWidth()) / 2, (TrainOverlay.arrowBitmap
                            .getHeight() - smallTrainPicture.getHeight()) / 2, paint);
                    a_2 newIcon2 = b.a(newBitmap);
                    textIconCache.put(iconIndex + i, newIcon2);
                    if (i == rot)
                    {
                        newIcon = newIcon2;
                    }
                }
            }
            // Recording the step here keeps the first updateMarker from swapping the icon again.
            lastRotation = rot;
            rotatingMarker = map.a(new p().a(newIcon).a(position).a(map.a().e_2).b(true).a(.5f, .5f));
        }
        else
        {
            Bitmap trainPicture = ti.getBitmap();
            // Only the first train bitmap sets bitmapHeight, so later bitmaps of a different
            // height are scaled against that first one.
            if (bitmapHeight == 0)
            {
                bitmapHeight = trainPicture.getHeight();
            }

            a_2 newIcon = bitmapIconCache.get(trainPicture);
            if (newIcon == null)
            {
                newIcon = b.a(trainPicture);
                bitmapIconCache.put(trainPicture, newIcon);
            }
            lineMarker = map.a(new i()
                    .a(newIcon)
                    .a(position, newScale)
                    .a(map.a().e_2)
                    .b(102));
            // Arrows are added only when the constructor managed to build them.
            if (arrowIcon != null)
            {
                delayMarker = map.a(new i()
                        .a(arrowIcon)
                        .a(position, arrowScale / bitmapHeight * newScale)
                        .a(ti.getHeading())
                        .b(101));
            }
            if (stopIcon != null)
            {
                stopMarker = map.a(new i()
                        .a(stopIcon)
                        .a(position, arrowScale / bitmapHeight * newScale)
                        .a(ti.getHeading())
                        .b(101));
            }
        }

        // A new marker counts as seen, so the scan that queued its train does not remove it at
        // once.
        this.visible = true;
        this.train = ti;
    }

    // index (0-15) of the pre-rendered icon for a bearing relative to the camera bearing
    private int rotationIndex(float rot, float cameraRot)
    {
        // The heading is brought into 0-360, the camera value is subtracted and the result wrapped
        // again. Heading -90 becomes 270, minus 30 gives 240, and 16 * 240 / 360 = 10.67 rounds to
        // 11. Angles from 348.75 upward round to 16 and are clamped to 15.
        if (rot < 0.0f)
        {
            rot += 360.0f;
        }
        rot -= cameraRot;
        if (rot < 0.0f)
        {
            rot += 360.0f;
        }
        return Math.max(Math.min(15, Math.round(16f * rot / 360f)), 0);
    }

}
