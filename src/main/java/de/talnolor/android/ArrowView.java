/*
 * Draws a compass-style arrow, optionally over a background bitmap, pointing along a given
 * orientation. The first instance renders 40 pre-rotated copies of one image into a static array
 * that all instances share, and onDraw picks the copy that matches the current angle instead of
 * rotating at draw time. setOrientation and setArrowVisible post a redraw, so they can be called
 * off the UI thread. setAlpha and setBitmapBehindArrow only show at the next redraw.
 */
package de.talnolor.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;

public class ArrowView extends View {
    private static final int FRAMENUM = 40;
    /**
     * 9 degrees per frame; frame k (0-based) holds the image rotated by (k+1)*9 degrees.
     */
    private static final int FRAMEANGLE = 360 / FRAMENUM;

    private static Bitmap arrowFrames[] = null;
    private Paint paint = new Paint();
    private int bitmapSize = 0;
    private float orientation = 0;
    private Bitmap krakenBitmap = null;
    private volatile boolean krakenVisible = false;
    private int alpha;

    public ArrowView(AppContext app) {
        super(app.getTalnolorApp());
        if (arrowFrames == null) {
            try {
                CachedImage image = new CachedImage(app, "haf_arrow_radar");

                Bitmap source = image.getBitmap();
                Bitmap.Config conf = source.getConfig();
                if (conf == null)
                    conf = Bitmap.Config.ARGB_8888;

                arrowFrames = new Bitmap[FRAMENUM];
                for (int i = 1; i <= FRAMENUM; i++) {
                    Bitmap b = Bitmap.createBitmap(source.getWidth(), source.getHeight(), conf);
                    Canvas canvas = new Canvas(b);
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    Matrix matrix = new Matrix();
                    // Rotates about the image centre into a bitmap of the same size, so corners
                    // that swing outside it are clipped.
                    matrix.postRotate(i * FRAMEANGLE, source.getWidth() / 2, source.getHeight() / 2);
                    canvas.drawBitmap(source, matrix, paint);
                    arrowFrames[i - 1] = Bitmap.createBitmap(b);
                }
            } catch (Throwable e) {
                // On any failure the array is dropped and bitmapSize stays 0, so the view measures
                // 0 by 0.
                arrowFrames = null;
            }
        }
        if (arrowFrames != null && arrowFrames.length > 0)
            bitmapSize = arrowFrames[0].getHeight();
        paint.setFilterBitmap(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmapSize, bitmapSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (krakenBitmap != null) {
            // The shared paint still carries the arrow alpha from the previous draw, so it is
            // reset to opaque for the background.
            paint.setAlpha(255);
            canvas.drawBitmap(krakenBitmap, 0, 0, paint);
        }

        if (krakenVisible == true) {
            paint.setAlpha(alpha);
            int angle = (int) orientation;

            if (angle < 0)
                angle += 360;

            // Takes the first frame whose rotation is at least the angle. For 20, i=3 (27 >= 20)
            // draws the 27-degree frame; for -30, now 330, i=37 draws the 333-degree frame; an
            // angle above 360 matches no frame, and no arrow is drawn.
            for (int i = 1; i <= FRAMENUM; i++) {
                if (angle <= FRAMEANGLE * i) {
                    canvas.drawBitmap(arrowFrames[i - 1], 0, 0, paint);
                    break;
                }
            }
        }
    }

    public void setBitmapBehindArrow(CachedImage krakenImage) {
        try {
            krakenBitmap = krakenImage.getBitmap();
        } catch (Exception e) {
            krakenBitmap = null;
        }
    }

    public void setArrowVisible(boolean visible) {
        krakenVisible = visible;
        postInvalidate();
    }

    public void setOrientation(float orientation) {
        this.orientation = orientation;
        postInvalidate();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

}
