/*
 * Groups one HCICoord, cCrd, with two integer bounds, maxDist and minDist, as exposed fields for
 * Gson.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGeoRing {

    @Expose
    private HCICoord cCrd;
    /**
     * Defaults to -1 while minDist defaults to 0; neither setter compares the two, so any ordering
     * or negative value is stored as given.
     */
    @Expose
    private int maxDist = -1;
    @Expose
    private int minDist = 0;

    public HCICoord getCCrd() {
        return cCrd;
    }

    public void setCCrd(HCICoord value) {
        this.cCrd = value;
    }

    public int getMaxDist() {
        return maxDist;
    }

    public void setMaxDist(int value) {
        this.maxDist = value;
    }

    public int getMinDist() {
        return minDist;
    }

    public void setMinDist(int value) {
        this.minDist = value;
    }

}
