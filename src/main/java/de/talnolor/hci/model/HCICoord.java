package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A coordinate in micro-degrees: x is the longitude, y the latitude, both times 10^6.
 */
public class HCICoord {

    /**
     * Plain ints, so a coordinate missing from the JSON reads as 0, not as absent.
     */
    @Expose
    private int x;
    @Expose
    private int y;

    public int getX() {
        return x;
    }

    public void setX(int value) {
        this.x = value;
    }

    public int getY() {
        return y;
    }

    public void setY(int value) {
        this.y = value;
    }

}
