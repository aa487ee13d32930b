/*
 * Holds the answer to a trip search: a shared HCICommon block, outbound connections, two context
 * strings, global messages and the strings fpB and fpE, all mapped by Gson and exposed through
 * plain accessors.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_TripSearch extends HCIServiceResult {
    @Expose private HCICommon common;
    /**
     * outConL and outGlobMsgL start empty, so an answer with no connections or messages still
     * gives lists to iterate.
     */
    @Expose private List<HCIConnection> outConL = new ArrayList<HCIConnection>();
    /**
     * Both context strings default to "1|OF" and keep it when the JSON omits them, since Gson
     * fills an instance built by the no-arg constructor.
     */
    @Expose private String outCtxScrB = "1|OF";
    @Expose private String outCtxScrF = "1|OF";
    @Expose private List<HCIMessage> outGlobMsgL = new ArrayList<HCIMessage>();
    @Expose private String fpB;
    @Expose private String fpE;

    public HCICommon getCommon() {
        return common;
    }

    public void setCommon(HCICommon common) {
        this.common = common;
    }

    public List<HCIConnection> getOutConL() {
        return outConL;
    }

    public void setOutConL(List<HCIConnection> outConL) {
        this.outConL = outConL;
    }

    public String getOutCtxScrB() {
        return outCtxScrB;
    }

    public void setOutCtxScrB(String outCtxScrB) {
        this.outCtxScrB = outCtxScrB;
    }

    public String getOutCtxScrF() {
        return outCtxScrF;
    }

    public void setOutCtxScrF(String outCtxScrF) {
        this.outCtxScrF = outCtxScrF;
    }

    public List<HCIMessage> getOutGlobMsgL() {
        return outGlobMsgL;
    }

    public void setOutGlobMsgL(List<HCIMessage> outGlobMsgL) {
        this.outGlobMsgL = outGlobMsgL;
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
