/*
 * Horizontal scroll view driven mainly from code. Touches go to a ScrollTouchBlocker, and the view
 * never intercepts its children's touch events. scrollToDelayed posts a ScrollRunnable after 100
 * ms. An optional Refreshable is called each time the horizontal position equals a set x, or right
 * away when a requested target equals the current position.
 */
package de.talnolor.android;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TabletContentScrollView extends HorizontalScrollView
{

    private Handler handler;

    private Refreshable scrollDoneListener;

    /**
     * Only an exact match fires the listener, so a scroll that skips over this x calls nothing.
     */
    private int scrollDoneX;

    private boolean scrollEnabled = true;

    public TabletContentScrollView(Context context)
    {
        super(context);
        init();
    }

    public TabletContentScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public TabletContentScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        handler = new Handler();
        setOnTouchListener(new ScrollTouchBlocker(this));
    }

    public void setScrollDoneListener(Refreshable listener, int scrollDoneX)
    {
        scrollDoneListener = listener;
        this.scrollDoneX = scrollDoneX;
    }

    public void clearScrollDoneListener()
    {
        // The stored x is kept, but nothing fires until a listener is set again.
        scrollDoneListener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollDoneListener != null && l == scrollDoneX)
        {
            scrollDoneListener.refresh();
        }
    }

    public void setScrollEnabled(boolean value)
    {
        scrollEnabled = value;
    }

    public boolean isScrollEnabled()
    {
        return scrollEnabled;
    }

    /**
     * True once the view has been measured, so its width can be divided into columns.
     */
    public boolean isMeasured()
    {
        return getMeasuredWidth() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent)
    {
        // Returning false leaves touch events with the children.
        return false;
    }

    public void scrollToDelayed(int x, int y, boolean doFade)
    {
        if (handler != null)
        {
            // -1 passes through unchanged, while other negatives are clamped to 0; for example
            // x=-20 becomes 0, but x=-1 stays -1.
            if (x != -1)
                x = Math.max(0, x);
            if (y != -1)
                y = Math.max(0, y);

            // At the target already, no scroll change would happen and onScrollChanged would not
            // fire, so the listener is called directly. A -1 coordinate never equals the
            // non-negative scroll position, so it always takes the delayed path.
            if (x == getScrollX() && y == getScrollY() && scrollDoneListener != null)
            {
                scrollDoneListener.refresh();
            }
            else
            {
                handler.postDelayed(new ScrollRunnable(this, x, y, doFade), 100);
            }
        }
    }
}
