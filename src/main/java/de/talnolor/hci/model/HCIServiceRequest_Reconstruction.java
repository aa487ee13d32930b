/*
 * Carries a reconstruction context string plus two flags for Gson serialization; the flags start
 * false and ctxRecon stays null until set, with no checks on either.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A reconstruction request.
 * The result is a HCIServiceResult_Reconstruction instance.
 */
public class HCIServiceRequest_Reconstruction extends HCIServiceRequest {

    @Expose private String ctxRecon;
    /**
     * The fields are named getPolyline and getPasslist, so their accessors read isGetPolyline and
     * setGetPolyline, and by default these names are also the JSON keys.
     */
    @Expose private boolean getPolyline=false;
    @Expose private boolean getPasslist=false;

    public String getCtxRecon() {
        return ctxRecon;
    }

    public void setCtxRecon(String ctxRecon) {
        this.ctxRecon = ctxRecon;
    }

    public boolean isGetPolyline() {
        return getPolyline;
    }

    public void setGetPolyline(boolean getPolyline) {
        this.getPolyline = getPolyline;
    }

    public boolean isGetPasslist() {
        return getPasslist;
    }

    public void setGetPasslist(boolean getPasslist) {
        this.getPasslist = getPasslist;
    }
}
