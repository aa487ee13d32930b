/*
 * A linear layout that never intercepts touch events, so every touch reaches its children. It
 * keeps a reference to its context when that context is a TalnolorApp.
 */
package de.talnolor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import de.talnolor.framework.AppContext;
import de.talnolor.main.TalnolorApp;

public class TalnolorHorizontalScrollView extends LinearLayout {

    private AppContext app;

    public TalnolorHorizontalScrollView(Context context) {
        super(context);

        try {
            // app stays null when the context is not a TalnolorApp.
            app = (TalnolorApp) context;
        } catch (ClassCastException cce) {
            // ignore
        }
    }

    public TalnolorHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            app = (TalnolorApp) context;
        } catch (ClassCastException cce) {
            // ignore
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves each event to the child under the touch.
        return false;
    }
}
