/*
 * Holds an icon description as exposed Gson fields: strings res and txt, two HCIColor references
 * fg and bg, and a shape type and style type.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIIcon {

    @Expose
    private String res;
    @Expose
    private String txt;
    @Expose
    private HCIColor fg;
    @Expose
    private HCIColor bg;
    /**
     * shp and sty start at U, while res, txt, fg and bg have no initializer and stay null until
     * set or read from JSON. The setters store any value, null included, without checks.
     */
    @Expose
    private HCIShapeType shp = HCIShapeType.U;
    @Expose
    private HCIStyleType sty = HCIStyleType.U;

    public String getRes() {
        return res;
    }

    public void setRes(String value) {
        this.res = value;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String value) {
        this.txt = value;
    }

    public HCIColor getFg() {
        return fg;
    }

    public void setFg(HCIColor value) {
        this.fg = value;
    }

    public HCIColor getBg() {
        return bg;
    }

    public void setBg(HCIColor value) {
        this.bg = value;
    }

    public HCIShapeType getShp() {
        return shp;
    }

    public void setShp(HCIShapeType value) {
        this.shp = value;
    }

    public HCIStyleType getSty() {
        return sty;
    }

    public void setSty(HCIStyleType value) {
        this.sty = value;
    }

}
