/*
 * Holds reconstructed connections with a shared HCICommon block and two context strings, sharing
 * field names with the trip search result but not its defaults.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_Reconstruction extends HCIServiceResult {
    @Expose private HCICommon common;
    @Expose private List<HCIConnection> outConL = new ArrayList<HCIConnection>();
    /**
     * Both context strings start as "1", unlike the "1|OF" defaults of the trip search result, so
     * the two classes can't be assumed to agree.
     */
    @Expose private String outCtxScrB = "1";
    @Expose private String outCtxScrF = "1";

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
}
