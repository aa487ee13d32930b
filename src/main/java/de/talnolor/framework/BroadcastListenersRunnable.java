/*
 * Delivers one key/value state change to each StateChangeListener in the app's listeners
 * collection, in that collection's iteration order.
 */
package de.talnolor.framework;

import java.util.Iterator;

class BroadcastListenersRunnable implements Runnable {
    final TalnolorBaseApp app;
    final String key;
    final String value;

    BroadcastListenersRunnable(final TalnolorBaseApp app, final String key, final String value) {
        this.app = app;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        for (Iterator iterator = app.listeners.iterator(); iterator.hasNext();) {
            // The iterator is raw, so any element that is not a StateChangeListener throws
            // ClassCastException here.
            StateChangeListener listener = (StateChangeListener) iterator.next();
            listener.onStateChanged(key, value);
        }
    }
}
