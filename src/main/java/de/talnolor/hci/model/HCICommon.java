/*
 * Holds the shared lookup lists of a service result. Other objects refer into them by position:
 * the handlers index getLocL with a stop's locX and getProdL with a journey's prodX. Every list
 * starts empty, but the setters accept null, and the journey-details handler checks getLocL for
 * null before use.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCICommon {

    @Expose
    private List<HCILocation> locL = new ArrayList<HCILocation>();
    @Expose
    private List<HCIProduct> prodL = new ArrayList<HCIProduct>();
    @Expose
    private List<HCIRemark> remL = new ArrayList<HCIRemark>();
    @Expose
    private List<HCIHimMessage> himL = new ArrayList<HCIHimMessage>();
    @Expose
    private List<HCIIcon> icoL = new ArrayList<HCIIcon>();

    public List<HCILocation> getLocL() {
        return locL;
    }

    public void setLocL(List<HCILocation> locL) {
        this.locL = locL;
    }

    public List<HCIProduct> getProdL() {
        return prodL;
    }

    public void setProdL(List<HCIProduct> prodL) {
        this.prodL = prodL;
    }

    public List<HCIRemark> getRemL() {
        return remL;
    }

    public void setRemL(List<HCIRemark> remL) {
        this.remL = remL;
    }

    public List<HCIHimMessage> getHimL() {
        return himL;
    }

    public void setHimL(List<HCIHimMessage> himL) {
        this.himL = himL;
    }

    public List<HCIIcon> getIcoL() {
        return icoL;
    }

    public void setIcoL(List<HCIIcon> icoL) {
        this.icoL = icoL;
    }

}
