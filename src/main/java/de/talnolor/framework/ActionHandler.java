/*
 * Routes an action name from matches to a screen, an activity or a stack. Every name counts as
 * handled, because each branch ends by returning true. Names with no branch of their own fall
 * through to opening the stack of the same name later.
 */
package de.talnolor.framework;

import android.content.Intent;

import de.talnolor.android.StringFilter;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.Location2;
import de.talnolor.main.MainMenuHandler;
import de.talnolor.main.PushSubscriptionScreen;

/**
 * Maps action names to the screens of the app. Names without a special
 * handling open the stack of the same name.
 */
public class ActionHandler implements StringFilter {
	TalnolorBaseApp app;
	public ActionHandler(TalnolorBaseApp ap) {
		app = ap;
	}
	@Override
	public boolean matches(String scheme) {
		if (scheme.equals("location")) {
			new Location2().setType(98);
			app.openStackLater("location");
		}
		else if (scheme.equals("push")) {
			// Without the new UI this action opens nothing, but matches still returns true.
			if (AppHelper.supportsNewUi(app)) {
				app.navigateTo(new PushSubscriptionScreen(app, null), null, "push", 12);
			}
		}
		else if (scheme.equals("updatemanager")) {
			Intent i = new Intent();
			// Starts the updater activity by class name inside this app's own package, in a new
			// task.
			i.setClassName(app.getPackageName(), "de.talnolor.updater.MainActivity");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		}
		else if (scheme.equals("livemap")) {
		  // Web bug 9 is sent only when livemap is not already the current stack, so selecting it
		  // again does not count twice.
		  if (!"livemap".equals(app.getCurrentStackName())) {
			ProgressHelper.sendWebBug(app, 9);
		  }
		  app.openStackLater("livemap");
		}
		else if (scheme.equals("ontime")) {
			// The info URL from the configuration is localized by applyLanguage before it is
			// handed to the subscription screen.
			PushSubscription push = new PushSubscription(app, null, ConfigResolver.applyLanguage(app, app.getController().getConfig("INFO_URL").toString()), Texts.getText("LINELIVEMAP_ONTIME"), true);
			app.navigateTo(push, null, "ontime", 12);
			ProgressHelper.sendWebBug(app, 4);
		}
		
		else if (scheme.equals("info")) {
			new MainMenuHandler(app).showAbout();
		}
		else {
			app.openStackLater(scheme);
		}
		return true;
	}

}
