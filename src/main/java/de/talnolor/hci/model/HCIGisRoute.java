/*
 * Holds one route as exposed Gson fields: a list of HCIGisRouteSegment, an HCIPolyline, two
 * duration strings durS and durR, an int dist and a ctx string.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIGisRoute {

    /**
     * Starts as an empty list, so a new route has zero segments rather than null. getSegL returns
     * this same list and setSegL replaces it by reference, so changes made through either are
     * shared.
     */
    @Expose
    private List<HCIGisRouteSegment> segL = new ArrayList<HCIGisRouteSegment>();
    @Expose
    private HCIPolyline poly;
    @Expose
    private String durS;
    @Expose
    private String durR;
    /**
     * Defaults to 0; nothing here ties it to the dist values of the segments in segL.
     */
    @Expose
    private int dist = 0;
    @Expose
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
