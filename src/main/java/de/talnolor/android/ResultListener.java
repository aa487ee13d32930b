/*
 * Adapter callbacks: arrow click with place name, status change, results republished.
 */
package de.talnolor.android;

public interface ResultListener {
	public void onSuggestionClicked(CharSequence text);
	public void onPositionChanged(int newPosition);
	public void onResultsUpdated();
}
