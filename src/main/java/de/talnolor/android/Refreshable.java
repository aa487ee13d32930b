package de.talnolor.android;

/**
 * Declares one refresh callback with no arguments for implementers to supply.
 */
public interface Refreshable {
   void refresh();
}
