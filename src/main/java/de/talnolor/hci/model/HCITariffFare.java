/*
 * Holds one fare as Gson reads or writes it: name, description, an integer price with currency, a
 * shpCtx string and a list of HCITariffTicket entries. Because Gson builds the object through the
 * implicit no-arg constructor, prc stays 0 and ticketL stays an empty list when the JSON omits
 * them.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCITariffFare {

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
    @Expose
    private List<HCITariffTicket> ticketL = new ArrayList<HCITariffTicket>();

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

    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this fare.
     * setTicketL likewise keeps the passed reference.
     */
    public List<HCITariffTicket> getTicketL() {
        return ticketL;
    }

    public void setTicketL(List<HCITariffTicket> value) {
        this.ticketL = value;
    }

}
