/*
 * UI-thread step of StartupTask's fallback to the main screen: it calls g().g(), then sets the
 * window's decor view background to the haf_splash colour resource.
 */
package de.talnolor.framework;

import de.talnolor.android.dbzugradarpv.R;

class SplashBackgroundTask implements Runnable {

	final StartupTask parent;

	SplashBackgroundTask(StartupTask parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.activity.g().g();

		parent.activity.getWindow().getDecorView().
				setBackgroundColor(parent.activity.getResources().getColor(R.color.haf_splash));
	}

}
