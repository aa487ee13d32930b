/*
 * Receives each group's parsed locations, then null with allLoaded true.
 */
package de.talnolor.android.detail;

import de.talnolor.main.Location2;

import java.util.Vector;

public interface StopListener 
{
	void onLoaded(Vector<Location2> items, boolean allLoaded);
}
