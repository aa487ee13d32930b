/*
 * Holds a station board answer: a shared HCICommon block, the journeys on the board, global
 * messages and the two strings fpB and fpE.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_StationBoard extends HCIServiceResult {
    @Expose private HCICommon common;
    /**
     * Both lists start empty and the getters return them directly, so a consumer reading an answer
     * without journeys sees an empty list, not null.
     */
    @Expose private List<HCIJourney> jnyL = new ArrayList<HCIJourney>();
    @Expose private List<HCIMessage> globMsgL = new ArrayList<HCIMessage>();

    @Expose private String fpB;
    @Expose private String fpE;

    public HCICommon getCommon() {
        return common;
    }

    public void setCommon(HCICommon common) {
        this.common = common;
    }

    public List<HCIJourney> getJnyL() {
        return jnyL;
    }

    public void setJnyL(List<HCIJourney> jnyL) {
        this.jnyL = jnyL;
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
