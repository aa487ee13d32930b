/*
 * Mutable integer x/y pair used for tile corners and path segment endpoints.
 */
package de.talnolor.android.livemap2;

public class Coordinate {
    public int y;
    public int x;

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
