package de.talnolor.hci.model;

import com.google.a.a.a;

/**
 * Segment defaults: road type U, manoeuvre NO and orientation U, so the enum getters return
 * non-null until a setter is passed null.
 */
public class HCIGisRouteSegment {

    @a
    private String name;
    @a
    private HCIGisRoadType rType = HCIGisRoadType.U;
    @a
    private String rNum;
    @a
    private HCIGisManoeuvre man = HCIGisManoeuvre.NO;
    @a
    private String manTx;
    @a
    private String dirTx;
    @a
    private HCIGisOrientation ori = HCIGisOrientation.U;
    /**
     * polyS and polyE both start at 0, and nothing here checks that the start does not exceed the
     * end.
     */
    @a
    private int polyS = 0;
    @a
    private int polyE = 0;
    @a
    private int dist = 0;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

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
