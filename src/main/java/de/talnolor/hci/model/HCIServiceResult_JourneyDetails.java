/*
 * Holds one journey together with a shared HCICommon block, a list of global messages and two
 * strings fpB and fpE, all exposed to Gson with plain accessors.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a JOURNEYDETAILS request.
 */
public class HCIServiceResult_JourneyDetails extends HCIServiceResult {

    @Expose private HCICommon common;
    @Expose private HCIJourney journey;
    /**
     * Empty at construction, so callers can iterate it without a null check as long as no setter
     * or JSON value replaced it with null.
     */
    @Expose private List<HCIMessage> globMsgL = new ArrayList<HCIMessage>();
    @Expose private String fpB;
    @Expose private String fpE;

    public HCICommon getCommon() {
        return common;
    }

    public void setCommon(HCICommon common) {
        this.common = common;
    }

    public HCIJourney getJourney() {
        return journey;
    }

    public void setJourney(HCIJourney journey) {
        this.journey = journey;
    }

    public List<HCIMessage> getGlobMsgL() {
        return globMsgL;
    }

    public void setGlobMsgL(List<HCIMessage> globMsgL) {
        this.globMsgL = globMsgL;
    }

    public String getFpB() {
        return fpB;
    }

    public void setFpB(String fpB) {
        this.fpB = fpB;
    }

    public String getFpE() {
        return fpE;
    }

    public void setFpE(String fpE) {
        this.fpE = fpE;
    }
}
