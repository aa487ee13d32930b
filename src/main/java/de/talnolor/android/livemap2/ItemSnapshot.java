/*
 * Copies a Location2 item's fields into a plain value object that can be turned back into an item;
 * toItem returns the captured source when there is one and otherwise builds a new item from the
 * stored fields.
 */
package de.talnolor.android.livemap2;

import android.graphics.Bitmap;

import de.talnolor.main.Location2;

public class ItemSnapshot {
    public int width;
    public int height;
    public final int type;
    public Bitmap icon;
    public String title;
    /**
     * Stays -1 until some caller assigns an index.
     */
    public int index = -1;
    public Location2 source;
    public int style;
    public int zoomLevel;
    public int anchorX;
    public int anchorY;

    public ItemSnapshot(Location2 item) {
        // width receives the origin Y and height the origin X; toItem passes them back to
        // Location2 as height, then width.
        this.width = item.getOriginY();
        this.height = item.getOriginX();
        this.source = item;
        this.type = item.getType();
        this.title = item.getName();
        this.style = item.getNumericId();
    }

    public ItemSnapshot(int width, int height, int type, Bitmap icon, String title) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.icon = icon;
        this.title = title;
    }

    public Location2 toItem() {
        Location2 item;
        if (this.source != null) {
            item = this.source;
        } else {
            // A nonzero style selects the constructor that also takes the numeric id; snapshots
            // from the five-argument constructor leave style at 0.
            if (this.style != 0) {
                item = new Location2(this.title, this.style, this.getHeight(), this.getWidth());
            } else {
                item = new Location2(this.title, this.getHeight(), this.getWidth());
            }
            item.setType(type);
        }
        return item;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }
}
