/*
 * Consumes every touch it receives by returning true, so the view it is set on never handles
 * touches itself.
 */
package de.talnolor.android;

import android.view.MotionEvent;
import android.view.View;

/* package private */ class ScrollTouchBlocker implements View.OnTouchListener {
    final TabletContentScrollView scrollView;

    ScrollTouchBlocker(TabletContentScrollView pParent) { scrollView = pParent; }

    public boolean onTouch(View actView, MotionEvent actEvent) { return true; }
}
