/*
 * On each global layout pass, once the content scroller is measured, sets every column's width to
 * the scroller width divided by the visible stack count. It then scrolls so that the last columns
 * are in view.
 */
package de.talnolor.framework;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class LayoutWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final TalnolorBaseApp app;

    LayoutWidthListener(final TalnolorBaseApp app) {
        this.app = app;
    }

    @Override
    public void onGlobalLayout() {
        if (app.contentScroll.isMeasured()) {
            if (app.visibleStackCount == 0) {
                // With no visible stacks the width is set to zero, which also avoids dividing by
                // zero.
                app.columnWidth = 0;
            } else if (app.columnWidth != app.contentScroll.getWidth() / app.visibleStackCount) {
                app.columnWidth = app.contentScroll.getWidth() / app.visibleStackCount;
                for (int i = 0; i < app.contentContainer.getChildCount(); ++i) {
                    View col = app.contentContainer.getChildAt(i);
                    ViewGroup.LayoutParams params = col.getLayoutParams();
                    params.width = app.columnWidth;
                    col.setLayoutParams(params);
                }
                // With scroller width 1001, 2 visible stacks and 5 columns, integer division gives
                // a width of 500 and pos = (5-2)*500 = 1500, which brings the last two columns
                // into view.
                int pos = (app.contentContainer.getChildCount() - app.visibleStackCount) * app.columnWidth;
                app.contentScroll.scrollToDelayed(pos, 0, false);
            }
        }
    }
}
