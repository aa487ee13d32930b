/*
 * Stands in for appcompat's ActionBar.Tab under its obfuscated name android.support.v7.app.c.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public abstract class c {

	/** setText */
	public abstract c a(CharSequence text);

	/** setIcon */
	public abstract c a(Drawable icon);

	/** setTabListener */
	public abstract c a(d listener);

	/** getPosition */
	public abstract int a();
}
