/*
 * Gson model for one ticket, with the same scalar fields as HCITariffFare but no nested list:
 * name, desc, integer price prc, currency cur and shpCtx. prc stays 0 when the JSON lacks it, and
 * the setters store values as given without checks.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCITariffTicket {

    @Expose
    private String name;
    @Expose
    private String desc;
    @Expose
    private int prc = 0;
    @Expose
    private String cur;
    @Expose
    private String shpCtx;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String value) {
        this.desc = value;
    }

    public int getPrc() {
        return prc;
    }

    public void setPrc(int value) {
        this.prc = value;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String value) {
        this.cur = value;
    }

    public String getShpCtx() {
        return shpCtx;
    }

    public void setShpCtx(String value) {
        this.shpCtx = value;
    }

}
