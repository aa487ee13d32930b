package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Input of a location match: the field searched, the location typed so far and the most hits wanted.
 */
public class HCILocationInput {

    @Expose
    private HCILocationField field;
    @Expose
    private HCILocation loc;
    /**
     * An int, so an unset maxLoc is still written as 0, unlike the null object fields.
     */
    @Expose
    private int maxLoc;

    public void setField(HCILocationField value) {
        this.field = value;
    }

    public void setLoc(HCILocation value) {
        this.loc = value;
    }

    public void setMaxLoc(int value) {
        this.maxLoc = value;
    }

}
