/*
 * Holds a reach answer: a shared HCICommon block, lists of reach positions and journeys, and an
 * HCIGeoRect, each stored and returned as is.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_LocGeoReach extends HCIServiceResult {

    @Expose private HCICommon common;
    /**
     * posL and jnyL start as separate empty lists, and the class does not link entries of one to
     * the other.
     */
    @Expose private List<HCIReachPos> posL = new ArrayList<HCIReachPos>();
    @Expose private List<HCIJourney> jnyL = new ArrayList<HCIJourney>();
    @Expose private HCIGeoRect rect;

    public HCICommon getCommon() {
        return common;
    }

    public void setCommon(HCICommon common) {
        this.common = common;
    }

    public List<HCIReachPos> getPosL() {
        return posL;
    }

    public void setPosL(List<HCIReachPos> posL) {
        this.posL = posL;
    }

    public List<HCIJourney> getJnyL() {
        return jnyL;
    }

    public void setJnyL(List<HCIJourney> jnyL) {
        this.jnyL = jnyL;
    }

    public HCIGeoRect getRect() {
        return rect;
    }

    public void setRect(HCIGeoRect rect) {
        this.rect = rect;
    }
}
