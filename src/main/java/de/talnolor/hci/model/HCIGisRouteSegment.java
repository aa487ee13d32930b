/*
 * Describes one route segment as exposed Gson fields: the fields are name, a road type, rNum, a
 * manoeuvre with its text manTx, dirTx, an orientation, two ints polyS and polyE, and dist.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGisRouteSegment {

    @Expose
    private String name;
    /**
     * The three enum fields start at U, NO and U respectively, so a segment built from JSON that
     * omits them holds those constants instead of null.
     */
    @Expose
    private HCIGisRoadType rType = HCIGisRoadType.U;
    @Expose
    private String rNum;
    @Expose
    private HCIGisManoeuvre man = HCIGisManoeuvre.NO;
    @Expose
    private String manTx;
    @Expose
    private String dirTx;
    @Expose
    private HCIGisOrientation ori = HCIGisOrientation.U;
    /**
     * polyS, polyE and dist default to 0 and are set without checks, so a polyE below polyS or a
     * negative dist is stored as given.
     */
    @Expose
    private int polyS = 0;
    @Expose
    private int polyE = 0;
    @Expose
    private int dist = 0;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gson reads and writes the rType field itself, so the getRType and setRType names do not
     * affect the JSON key.
     */
    public HCIGisRoadType getRType() {
        return rType;
    }

    public void setRType(HCIGisRoadType value) {
        this.rType = value;
    }

    public String getRNum() {
        return rNum;
    }

    public void setRNum(String value) {
        this.rNum = value;
    }

    public HCIGisManoeuvre getMan() {
        return man;
    }

    public void setMan(HCIGisManoeuvre value) {
        this.man = value;
    }

    public String getManTx() {
        return manTx;
    }

    public void setManTx(String value) {
        this.manTx = value;
    }

    public String getDirTx() {
        return dirTx;
    }

    public void setDirTx(String value) {
        this.dirTx = value;
    }

    public HCIGisOrientation getOri() {
        return ori;
    }

    public void setOri(HCIGisOrientation value) {
        this.ori = value;
    }

    public int getPolyS() {
        return polyS;
    }

    public void setPolyS(int value) {
        this.polyS = value;
    }

    public int getPolyE() {
        return polyE;
    }

    public void setPolyE(int value) {
        this.polyE = value;
    }

    public int getDist() {
        return dist;
    }

    public void setDist(int value) {
        this.dist = value;
    }

}
