/*
 * Gesture listener that forwards flings to the top fragment when that fragment is a TabbedScreen.
 * With any other top fragment, or none, the fling is left unhandled.
 */
package de.talnolor.framework;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingListener extends GestureDetector.SimpleOnGestureListener {

	final TalnolorBaseApp activity;

	FlingListener(TalnolorBaseApp activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {

		if (activity.getTopFragment(false) instanceof TabbedScreen) {
			TabbedScreen top = (TabbedScreen) activity.getTopFragment(false);

			// onFling delegieren
			return top.onFling(e1, e2, velocityX, velocityY);
		}
		// Returning false leaves the fling unconsumed.
		return false;
	}

}
