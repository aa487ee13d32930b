/*
 * Rectangle given by two corners; contains expects topLeft to have the larger y.
 */
package de.talnolor.android.livemap2;

class TileBox {
    final TileSplitter owner;
    Coordinate topLeft;
    Coordinate bottomRight;

    public TileBox(TileSplitter owner, Coordinate c1, Coordinate c2) {
        this.owner = owner;
        this.topLeft = c1;
        this.bottomRight = c2;
    }

    /**
     * Inclusive test: this box's top lies at or above box's top, its left at or left of box's
     * left, and likewise for bottom and right, so a box equal to this one counts as contained.
     */
    public boolean contains(TileBox box) {
        return topLeft.y >= box.topLeft.y && topLeft.x <= box.topLeft.x && bottomRight.y <= box.bottomRight.y && bottomRight.x >= box.bottomRight.x;
    }
}
