/*
 * Pairs two exposed HCICoord references, llCrd and urCrd, for Gson. Both start as null, and the
 * setters store whatever reference they receive without checking it.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGeoRect {

    @Expose
    private HCICoord llCrd;
    @Expose
    private HCICoord urCrd;

    public HCICoord getLlCrd() {
        return llCrd;
    }

    public void setLlCrd(HCICoord value) {
        this.llCrd = value;
    }

    public HCICoord getUrCrd() {
        return urCrd;
    }

    public void setUrCrd(HCICoord value) {
        this.urCrd = value;
    }

}
