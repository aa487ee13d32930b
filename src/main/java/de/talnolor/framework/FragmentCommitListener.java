/*
 * Removes the fragments of columns left of the visible ones in a single transaction, then clears
 * the scroll-done listener and updates the content fragments.
 */
package de.talnolor.framework;

import de.talnolor.android.Refreshable;

class FragmentCommitListener implements Refreshable {
    final TalnolorBaseApp app;

    FragmentCommitListener(final TalnolorBaseApp app) {
        this.app = app;
    }

    @Override
    public void refresh() {
        final android.support.v4.app.aa manager = app.f();
        final android.support.v4.app.ap transaction = manager.a();
        transaction.a();
        // With 5 columns and 2 visible this gives 2. With fewer than visibleStackCount + 1 columns
        // it is negative, and nothing is removed.
        final int lastRemove = app.contentContainer.getChildCount() - app.visibleStackCount - 1;
        if (lastRemove >= 0) {
            app.removeColumnFragments(lastRemove + 65536, transaction);
        }
        transaction.c();
        manager.b();
        app.contentScroll.clearScrollDoneListener();
        app.updateContentFragments();
    }
}
