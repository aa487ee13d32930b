/*
 * Gson model made of a reference type (FS, F or T) and three integer index fields. When the JSON
 * omits a field, its initial value stays: fareSetX 1, fareX and ticketX -1, and type null. Setters
 * store values without checks.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCITariffRef {

    @Expose
    private HCITariffRefType type;
    @Expose
    private int fareSetX = 1;
    @Expose
    private int fareX = -1;
    @Expose
    private int ticketX = -1;

    public HCITariffRefType getType() {
        return type;
    }

    public void setType(HCITariffRefType value) {
        this.type = value;
    }

    public int getFareSetX() {
        return fareSetX;
    }

    public void setFareSetX(int value) {
        this.fareSetX = value;
    }

    public int getFareX() {
        return fareX;
    }

    public void setFareX(int value) {
        this.fareX = value;
    }

    public int getTicketX() {
        return ticketX;
    }

    public void setTicketX(int value) {
        this.ticketX = value;
    }

}
