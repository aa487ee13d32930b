/*
 * Holds a route answer: a shared HCICommon block and a connection list for Gson to fill or write.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_GisRoute extends HCIServiceResult {
    @Expose private HCICommon common;
    /**
     * Starts empty, so when no connections are set the getter returns an empty list, not null.
     */
    @Expose private List<HCIConnection> conL = new ArrayList<HCIConnection>();

    public HCICommon getCommon() {
        return common;
    }

    public void setCommon(HCICommon common) {
        this.common = common;
    }

    public List<HCIConnection> getConL() {
        return conL;
    }

    public void setConL(List<HCIConnection> conL) {
        this.conL = conL;
    }
}
