/*
 * Called once a cancelled remote search has finished running.
 */
package de.talnolor.android;

public interface SearchCallback {
	public void onComplete();
}
