/*
 * One-shot layout listener that, after the next layout pass, sets the padding of the row parent's
 * own parent to zero and then unregisters itself. getView adds a new one each time it runs with an
 * InputField listener.
 */
package de.talnolor.android;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class LayoutPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final LocationResultAdapter owner;
	final ViewGroup group;

	LayoutPaddingListener(LocationResultAdapter owner, ViewGroup parent) {
		this.owner = owner;
		group = parent;
	}

	public void onGlobalLayout() {
		if (group != null) {
			ViewGroup p = (ViewGroup) group.getParent();
			if (p != null)
				p.setPadding(0, 0, 0, 0);
			group.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
}
