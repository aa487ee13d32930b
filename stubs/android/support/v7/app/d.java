/*
 * Stands in for appcompat's ActionBar.TabListener under its obfuscated name android.support.v7.app.d.
 */
package android.support.v7.app;

import android.support.v4.app.ap;

public interface d {

	/** onTabSelected */
	void a(c tab, ap transaction);

	/** onTabUnselected */
	void b(c tab, ap transaction);

	/** onTabReselected */
	void c(c tab, ap transaction);
}
