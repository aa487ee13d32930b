/*
 * Stands in for the support library's FragmentManager under its obfuscated name android.support.v4.app.aa.
 */
package android.support.v4.app;

public class aa extends FragmentManager {

	public aa(android.app.FragmentManager platform) {
		super(platform);
	}
}
