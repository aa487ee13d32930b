/*
 * Callback for an on/off result, with an index telling which flag it concerns.
 */
package de.talnolor.main;

public interface FlagChangeListener {

    void onToggle(boolean enabled, int index);

}
