/*
 * An absolute layout that draws straight white lines behind its children from a flat coordinate
 * array, and that stores a head position for callers.
 */
package de.talnolor.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

public class KrakenLayout extends AbsoluteLayout {

    private float[] krakens = null;
    private Paint paint = new Paint();
    private Point headPosition;

    public KrakenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setARGB(255, 255, 255, 255);
        paint.setStrokeWidth(5);
    }

    /**
     * Setting or clearing the lines does not invalidate the view; the change shows at the next
     * redraw.
     */
    public void setKrakens(float[] krakens) {
        this.krakens = krakens;
    }

    public void clearKrakens() {
        krakens = null;
    }

    public void setHeadPosition(int x, int y) {
        headPosition = new Point(x, y);
    }

    public Point getHeadPosition() {
        return headPosition;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (krakens != null) {
            // drawLines reads four floats per segment (x0, y0, x1, y1), so {0,0,100,50} draws one
            // line. The lines are drawn before the children, so the children appear on top.
            canvas.drawLines(krakens, paint);
        }
        super.dispatchDraw(canvas);
    }

}
