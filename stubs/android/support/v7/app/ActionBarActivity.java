/*
 * Stands in for the appcompat library's ActionBarActivity (android.support.v7.app), under the obfuscated
 * method names the app calls: a platform Activity whose fragment manager and action bar are the
 * support stand-ins working on the platform ones.
 */
package android.support.v7.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.aa;

public class ActionBarActivity extends Activity {
	private aa fragmentManager;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The app keeps its fragments in its own fields and builds them anew; platform fragments saved
		// without their owner are not brought back.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:fragments");
		}
		super.onCreate(savedInstanceState);
	}

	/** getSupportFragmentManager */
	public aa f() {
		if (fragmentManager == null) {
			fragmentManager = new aa(getFragmentManager());
		}
		return fragmentManager;
	}

	public aa getSupportFragmentManager() {
		return f();
	}

	/** getSupportActionBar */
	public ActionBar g() {
		// Never null, unlike appcompat's, which is null without an action bar.
		if (actionBar == null) {
			actionBar = new ActionBar(this);
		}
		return actionBar;
	}

	public ActionBar getSupportActionBar() {
		return g();
	}

	/** supportInvalidateOptionsMenu */
	public void d() {
		invalidateOptionsMenu();
	}
}
