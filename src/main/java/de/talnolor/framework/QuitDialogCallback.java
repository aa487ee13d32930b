/*
 * Answers the quit prompt shown by NavigateRunnable. Yes exits the app. No navigates in the
 * current stack with mode 9 to its top screen, or to the map fragment when the stack is empty in
 * busy mode.
 */
package de.talnolor.framework;

import de.talnolor.main.FlagChangeListener;

import java.util.Stack;

class QuitDialogCallback implements FlagChangeListener {
	final NavigateRunnable parent;
	
	QuitDialogCallback(NavigateRunnable parent) {
		this.parent = parent;
	}
	
	@Override
	public void onToggle(boolean selected, int state) {
		if (selected) {
			parent.app.exit();
		} else {
			if (AppHelper.busy && ((Stack<TalnolorFragment>) parent.app.stacksByName.get(parent.app.currentStackName)).empty()) {
				parent.app.navigateInCurrentStack(parent.app.mapFragment, null, 9);
			} else {
				parent.app.navigateInCurrentStack(((Stack<TalnolorFragment>) parent.app.stacksByName.get(parent.app.currentStackName)).peek(), null, 9);
			}
		}
	}
}
