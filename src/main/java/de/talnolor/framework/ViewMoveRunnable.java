/*
 * Moves one child of the screen's content view from one position to another, with an animation.
 */
package de.talnolor.framework;

import android.animation.LayoutTransition;
import android.view.View;

class ViewMoveRunnable implements Runnable {
    final ViewMoveTask task;

	ViewMoveRunnable(ViewMoveTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Ansicht animiert an die neue Position verschieben

		final View v = task.owner.contentView.getChildAt(task.fromIndex);

		// The transition is set only for this remove and add, and is cleared after them so that
		// later changes are not animated.
		task.owner.contentView.setLayoutTransition(new LayoutTransition());
		task.owner.contentView.removeViewAt(task.fromIndex);
		// toIndex counts after the removal: with A, B, C, moving from 0 to 2 gives B, C, A.
		task.owner.contentView.addView(v, task.toIndex);
		task.owner.contentView.setLayoutTransition(null);
	}
}
