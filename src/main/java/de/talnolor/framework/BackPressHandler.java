/*
 * Handles a back step as a Refreshable: it goes from the top visible screen of the current stack
 * to the one below it in mode 7, or reopens the current stack when only one screen is visible.
 */
package de.talnolor.framework;

import de.talnolor.android.Refreshable;

import java.util.Stack;

class BackPressHandler implements Refreshable {
	final TalnolorBaseApp app;
	
	BackPressHandler(TalnolorBaseApp app) {
		this.app = app;
	}
	
	@Override
	public void refresh() {
		if (app.visibleStackCount > 1) {
			app.navigateInCurrentStack(((Stack<TalnolorFragment>)app.stacksByName.get(app.currentStackName)).get(
				app.visibleStackCount - 1), 
				((Stack<TalnolorFragment>)app.stacksByName.get(app.currentStackName)).get(app.visibleStackCount - 2), 
				7);
		} else {
			app.openStackLater(app.currentStackName); 
		}
		app.removeColumnsFrom(app.visibleStackCount);
	}
}
