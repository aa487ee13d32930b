/*
 * Runs one navigation request. With a current screen, it pushes the next screen onto the named
 * stack, or onto the active stack when no name is given. It then loads that screen only if the
 * target stack is already active or a switch is forced. Without a current screen, the request is a
 * back step at the root of a stack: it asks whether to quit on the main stack and otherwise
 * returns to the main stack.
 */
package de.talnolor.framework;

import java.util.Stack;

class NavigateRunnable implements Runnable {
	final TalnolorBaseApp app;
	final String title;
	final TalnolorFragment current;
	final TalnolorFragment next;
	final int mode;
	final boolean forceSwitch;
	
	NavigateRunnable(TalnolorBaseApp app, String mainStackName, TalnolorFragment current,
			TalnolorFragment next, int mode, boolean forceStack) {
		this.app = app;
		this.title = mainStackName;
		this.current = current;
		this.next = next;
		this.mode = mode;
		this.forceSwitch = forceStack;
	}
	
	/**
	 * Navigates to the next screen on the given stack, or handles the back
	 * navigation when no current screen is given.
	 */
	@Override
	public void run() {
		String stack = title;
		if (stack == null) {
			stack = app.currentStackName;
		}
		if (current != null) {
			app.overlayFragment = null;
			// pushFragment returns the transition value; it reaches loadFragment only when the
			// target stack ends up shown.
			int trans = app.pushFragment(current, next, stack, mode);
			
			if (forceSwitch || app.currentStackName.equals(stack)) {
				// Bit 0x10000 is added when the active stack name changes, the same bit
				// OpenScreenRunnable sets when it activates a stack.
				if (app.currentStackName != stack) {
					// mark the switch to another stack
					trans = trans | 0x10000;
				}
				String was = app.currentStackName;
				app.currentStackName = stack;
				app.onStackChanged(was, app.currentStackName);
				
				app.loadFragment(current, trans);
			} // else target stack not active
		} else {
			// In busy mode, a back step on a non-empty livemap stack goes to the map fragment with
			// mode 12 instead of asking to quit.
			if (AppHelper.busy && app.getCurrentStackName().equals("livemap") && !((Stack<TalnolorFragment>) app.stacksByName.get(app.getCurrentStackName())).empty()) {
				app.navigateTo(app.mapFragment, null, "livemap", 12);
			} else if (app.getMainStackName().equals(app.getCurrentStackName())) {
				final QuitDialogCallback cb = new QuitDialogCallback(this);
				
				ConfirmScreen q = new ConfirmScreen(app, cb, Texts.getText("ASK_QUIT"), 0, Texts.getText("CMD_YES"), Texts.getText("CMD_NO"));
				app.showFragment(q);
				
			} else {
				// Outside the main stack, a back step at the root opens the main stack.
				app.openStackLater(app.getMainStackName());
			}
		}
	}
}
