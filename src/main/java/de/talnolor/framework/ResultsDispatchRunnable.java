/*
 * Selects the current stack name in each navigation widget that exists (drawer, secondary
 * navigation and spinner) and skips any that are null.
 */
package de.talnolor.framework;

class ResultsDispatchRunnable implements Runnable {
    final TalnolorBaseApp app;

    ResultsDispatchRunnable(final TalnolorBaseApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (app.navDrawer != null)
            app.navDrawer.selectKey(app.getCurrentStackName());
        if (app.navSecondary != null)
            app.navSecondary.selectKey(app.getCurrentStackName());
        if (app.navSpinner != null)
            app.navSpinner.selectKey(app.getCurrentStackName());
    }
}
