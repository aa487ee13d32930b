/*
 * Stands in for the support library's FragmentTransaction under its obfuscated name android.support.v4.app.ap.
 */
package android.support.v4.app;

public class ap extends FragmentTransaction {

	public ap(android.app.FragmentTransaction platform) {
		super(platform);
	}
}
