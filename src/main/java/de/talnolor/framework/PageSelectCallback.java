/*
 * Refresh hook that updates the app's columns for the stored page and then clears the content
 * scroller's scroll-done listener.
 */
package de.talnolor.framework;

import de.talnolor.android.Refreshable;

class PageSelectCallback implements Refreshable {
    final TalnolorBaseApp app;
    final int page;

    PageSelectCallback(final TalnolorBaseApp app, final int page) {
        this.app = app;
        this.page = page;
    }

    @Override
    public void refresh() {
        app.updateColumns(page);
        app.contentScroll.clearScrollDoneListener();
    }
}
