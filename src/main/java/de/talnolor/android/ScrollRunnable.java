/*
 * Scrolls a TabletContentScrollView to a stored position when run, either smoothly or at once.
 */
package de.talnolor.android;

class ScrollRunnable implements Runnable {
    final TabletContentScrollView scrollView;

    final int scrollX;
    final int scrollY;
    final boolean smooth;

    ScrollRunnable(TabletContentScrollView pParent, int pX, int pY, boolean pSmooth) {
        scrollView = pParent;
        scrollX = pX;
        scrollY = pY;
        smooth = pSmooth;
    }

    public void run() {
        // A value of -1 stands for the first child's full width or height, which is the far end of
        // the content; the view must have a child at index 0.
        int actX = (scrollX == -1) ? scrollView.getChildAt(0).getWidth() : scrollX;
        int actY = (scrollY == -1) ? scrollView.getChildAt(0).getHeight() : scrollY;

        if (smooth) {
            scrollView.smoothScrollTo(actX, actY);
        } else {
            scrollView.scrollTo(actX, actY);
        }
    }
}
