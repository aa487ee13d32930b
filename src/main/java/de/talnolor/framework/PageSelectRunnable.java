/*
 * Runnable that updates the app's columns for the stored page and leaves the scroll-done listener
 * untouched.
 */
package de.talnolor.framework;

class PageSelectRunnable implements Runnable {
    final TalnolorBaseApp app;
    final int page;

    PageSelectRunnable(final TalnolorBaseApp app, final int page) {
        this.app = app;
        this.page = page;
    }

    @Override
    public void run() {
        app.updateColumns(page);
    }
}
