/*
 * Stands in for the support library's MenuItemCompat under its obfuscated name android.support.v4.view.ac.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class ac {

	/** setShowAsAction */
	public static void a(MenuItem item, int actionEnum) {
		item.setShowAsAction(actionEnum);
	}
}
