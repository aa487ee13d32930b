/*
 * Callback that receives the previous and the new state name, as LiveMapListener uses them.
 */
package de.talnolor.framework;

public interface StateChangeListener {

	public void onStateChanged(String before, String after);
}
