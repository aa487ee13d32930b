/*
 * Activates a named stack and shows its top screen. When that stack is already active and not
 * empty, it cuts the stack back to a single fresh or first screen. A missing livemap stack is
 * created empty here, while any other missing stack is opened through the app. The flags passed to
 * loadFragment record how the screen was reached, with 0x10000 added on a stack switch. Afterwards
 * the navigation bar uses home mode only for the home screen when the controller asks to hide it.
 */
package de.talnolor.framework;

import de.talnolor.main.Location2;
import de.talnolor.main.LocationInfoScreen;
import de.talnolor.main.NearbyStationsScreen;

import java.util.Stack;

class OpenScreenRunnable implements Runnable {
	final TalnolorBaseApp app;
	final String screenName;

	OpenScreenRunnable(TalnolorBaseApp app, String screenName) {
		this.app = app;
		this.screenName = screenName;
	}
	//activate the stack and show its top screen; if it is already active, reset it to its first screen
	@Override
	public void run() {
		
		int flags;
		String stackName = screenName;
		// In busy mode, the column limit follows the requested screen name.
		if (AppHelper.busy) {
			app.maxColumns = AppHelper.classifyRequest(screenName);
		}
		
		if (!app.stacksByName.containsKey(stackName)) {
			if(stackName.equals("livemap")) {
				app.stacksByName.put("livemap", new Stack<TalnolorFragment>());
				flags = 0;
			} else {
				app.openStack(stackName);
				flags = 1;
			}
		} else {
			flags = 0;
		}
	
		app.overlayFragment = null;
		
		//get stack for stackName and check if current is already the one wanted
		Stack<TalnolorFragment> stack = (Stack<TalnolorFragment>) app.stacksByName.get(stackName);
		
		// Switches when no stack is active, when another stack is active, or when the requested
		// stack is active but empty.
		if (app.currentStackName == null || !(app.currentStackName.equals(stackName) && !stack.isEmpty())) {
			//back to the same content of the stack 
			String old = app.currentStackName;
			app.currentStackName = stackName;
			app.onStackChanged(old, app.currentStackName);
			TalnolorFragment next;
			// An empty livemap stack is seeded with a new, active map page with no location, after
			// the stacks before the map are trimmed.
			if(stackName.equals("livemap") && stack.isEmpty()) {
				app.trimStacksBeforeMap();
				
				next = BasePage.create((AppContext) app, (TalnolorFragment) null);
				((BasePage)next).applyLocation(null, 0);
				((BasePage)next).setActive(true);
				stack.add(next);
			} else {
				// An existing stack is shown at its top screen with flag 2.
				next = stack.peek();
				flags = 2;
			}
			app.loadFragment(next, 0x10000 | flags);
		} else {
			// reset stack to have only one page
			TalnolorFragment peek = stack.get(0);
			if (peek instanceof PushSubscription) {
				((PushSubscription)peek).loadContent(true);
			}
			stack.clear();
			
			// With the map not at the bottom, the location stack restarts on a location of type
			// 98: a nearby-stations screen in busy mode, a location info screen otherwise.
			if((stackName.equals("location")) && !app.getController().locShowMapBottom()) {
				Location2 next = new Location2();
				next.setType(98);
				if (AppHelper.busy) {
					peek = new NearbyStationsScreen(app, next, null);
				} else {
					peek = LocationInfoScreen.createLocationScreen(app, next, null);
				}
				flags = 4;
			} else if (stackName.equals("location") && app.getController().locShowMapBottom()
				&& peek instanceof LoadingPage) {
				// A LoadingPage at the bottom is swapped for a new one with flag 4.
				peek = new LoadingPage(app, null);
				flags = 4;
			} else if (stackName.equals("livemap")) {
				peek = BasePage.create((AppContext) app, (TalnolorFragment) null);
				((BasePage)peek).applyLocation(null, 0);
				((BasePage)peek).setActive(true);
			}
			stack.add(peek);			
			app.loadFragment(peek, flags);
		}
		
		if(screenName.equals("home") && app.getController().hideAbOnHome()) {
			app.getNavigationBar().showHomeMode();
		} else {
			app.getNavigationBar().showDefaultMode();
		}
	}
}
