/*
 * Stands in for the support library's FragmentManager (android.support.v4.app), under the obfuscated
 * method names the app calls; it works on the activity's platform android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {
	final android.app.FragmentManager platform;

	FragmentManager(android.app.FragmentManager platform) {
		this.platform = platform;
	}

	/** beginTransaction */
	public ap a() {
		return new ap(platform.beginTransaction());
	}

	/** findFragmentById */
	public s a(int id) {
		android.app.Fragment found = platform.findFragmentById(id);
		return found instanceof Fragment.Host ? (s) ((Fragment.Host) found).owner : null;
	}

	/** executePendingTransactions */
	public boolean b() {
		return platform.executePendingTransactions();
	}
}
