package de.talnolor.hci.model;

import com.google.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * segL starts as an empty list rather than null, though setSegL can still replace it with null.
 */
public class HCIGisRoute {

    @a
    private List<HCIGisRouteSegment> segL = new ArrayList<HCIGisRouteSegment>();
    @a
    private HCIPolyline poly;
    /**
     * Durations stay strings as received; nothing here parses or checks their format.
     */
    @a
    private String durS;
    @a
    private String durR;
    @a
    private int dist = 0;
    @a
    private String ctx;

    public int getDist() {
        return dist;
    }

    public void setDist(int value) {
        this.dist = value;
    }

    public String getDurS() {
        return durS;
    }

    public void setDurS(String value) {
        this.durS = value;
    }

    public String getDurR() {
        return durR;
    }

    public void setDurR(String value) {
        this.durR = value;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String value) {
        this.ctx = value;
    }

    /**
     * Returns the live list, so changes by callers alter this route directly.
     */
    public List<HCIGisRouteSegment> getSegL() {
        return segL;
    }

    public void setSegL(List<HCIGisRouteSegment> value) {
        this.segL = value;
    }

    public HCIPolyline getPoly() {
        return poly;
    }

    public void setPoly(HCIPolyline value) {
        this.poly = value;
    }

}
