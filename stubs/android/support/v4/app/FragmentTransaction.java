/*
 * Stands in for the support library's FragmentTransaction (android.support.v4.app), under the obfuscated
 * method names the app calls; it works on a platform android.app.FragmentTransaction.
 */
package android.support.v4.app;

public class FragmentTransaction {
	final android.app.FragmentTransaction platform;

	FragmentTransaction(android.app.FragmentTransaction platform) {
		this.platform = platform;
	}

	/** disallowAddToBackStack */
	public FragmentTransaction a() {
		platform.disallowAddToBackStack();
		return this;
	}

	/** add to a container */
	public FragmentTransaction a(int containerViewId, Fragment fragment) {
		platform.add(containerViewId, fragment.host);
		return this;
	}

	/** add without a container: a dialog */
	public FragmentTransaction a(Fragment fragment, String tag) {
		platform.add(fragment.host, tag);
		return this;
	}

	/** remove */
	public FragmentTransaction a(Fragment fragment) {
		platform.remove(fragment.host);
		return this;
	}

	/** replace */
	public FragmentTransaction b(int containerViewId, Fragment fragment) {
		platform.replace(containerViewId, fragment.host);
		return this;
	}

	/** commit */
	public int c() {
		return platform.commit();
	}

	/** commitAllowingStateLoss */
	public int b() {
		return platform.commitAllowingStateLoss();
	}
}
