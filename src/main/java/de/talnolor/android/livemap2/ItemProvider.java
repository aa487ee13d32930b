/*
 * Single-method interface through which an implementer supplies one Location2 item.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.Location2;

public interface ItemProvider
{
    public abstract Location2 getItem();
}
