/*
 * Holds a map item together with its bitmap, a loaded flag and the owning screen; only the owner
 * reference is final.
 */
package de.talnolor.android.livemap2;

import android.graphics.Bitmap;

import de.talnolor.main.Location2;

class CachedImage
{
    final LiveMapScreen owner;
    public Location2 item;
    public Bitmap bitmap;
    public boolean loaded;

    public CachedImage(LiveMapScreen owner, Location2 item, Bitmap bitmap, boolean loaded)
    {
        this.owner = owner;
        this.item = item;
        this.bitmap = bitmap;
        this.loaded = loaded;
    }
}
