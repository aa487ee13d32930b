/*
 * Abstract Activity subclass that declares no members of its own.
 */
package de.talnolor.tiles;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
