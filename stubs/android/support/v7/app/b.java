/*
 * Stands in for appcompat's ActionBar.OnNavigationListener under its obfuscated name android.support.v7.app.b.
 */
package android.support.v7.app;

public interface b {

	/** onNavigationItemSelected */
	boolean a(int itemPosition, long itemId);
}
