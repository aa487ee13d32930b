/*
 * Carries one profile as exposed Gson fields: an HCIGisType, an enabled flag, eight int settings
 * and three strings. All ints default to 0, enabled to false and type to U, so a new object holds
 * these values. An object read from JSON that lacks those keys holds them too. Setters store
 * values unchecked, so a mindist above maxdist, or negative numbers, pass through unchanged.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGisProfile {

    /**
     * Starts at U instead of null; setType still accepts null and stores it.
     */
    @Expose
    private HCIGisType type = HCIGisType.U;
    /**
     * A primitive boolean, so it has no unset state; a missing key leaves it false.
     */
    @Expose
    private boolean enabled = false;
    /**
     * mindist and maxdist both start at 0, so a fresh profile has equal bounds until one is set.
     */
    @Expose
    private int mindist = 0;
    @Expose
    private int maxdist = 0;
    @Expose
    private int maxdur = 0;
    @Expose
    private int waittime = 0;
    @Expose
    private int speed = 0;
    @Expose
    private int geometry = 0;
    @Expose
    private int radius = 0;
    @Expose
    private int cost = 0;
    /**
     * attrIncl, attrExcl and router have no initializer and stay null until set or read from JSON,
     * unlike the int fields above, which start at 0.
     */
    @Expose
    private String attrIncl;
    @Expose
    private String attrExcl;
    @Expose
    private String router;

    public HCIGisType getType() {
        return type;
    }

    public void setType(HCIGisType value) {
        this.type = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public int getMindist() {
        return mindist;
    }

    public void setMindist(int value) {
        this.mindist = value;
    }

    public int getMaxdist() {
        return maxdist;
    }

    public void setMaxdist(int value) {
        this.maxdist = value;
    }

    public int getMaxdur() {
        return maxdur;
    }

    public void setMaxdur(int value) {
        this.maxdur = value;
    }

    public int getWaittime() {
        return waittime;
    }

    public void setWaittime(int value) {
        this.waittime = value;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int value) {
        this.speed = value;
    }

    public int getGeometry() {
        return geometry;
    }

    public void setGeometry(int value) {
        this.geometry = value;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int value) {
        this.radius = value;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int value) {
        this.cost = value;
    }

    public String getAttrIncl() {
        return attrIncl;
    }

    public void setAttrIncl(String value) {
        this.attrIncl = value;
    }

    public String getAttrExcl() {
        return attrExcl;
    }

    public void setAttrExcl(String value) {
        this.attrExcl = value;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String value) {
        this.router = value;
    }

}
