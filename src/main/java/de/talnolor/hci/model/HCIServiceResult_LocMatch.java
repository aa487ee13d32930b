/*
 * Pairs a shared HCICommon block with one HCILocationMatch; both start null and stay so until a
 * setter or Gson deserialization fills them, so readers should check before use.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * The result of a LOCMATCH request.
 */
public class HCIServiceResult_LocMatch extends HCIServiceResult {

    @Expose private HCICommon common;
    @Expose private HCILocationMatch match;

    public HCICommon getCommon() {
        return common;
    }

    public void setCommon(HCICommon common) {
        this.common = common;
    }

    public HCILocationMatch getMatch() {
        return match;
    }

    public void setMatch(HCILocationMatch match) {
        this.match = match;
    }
}
