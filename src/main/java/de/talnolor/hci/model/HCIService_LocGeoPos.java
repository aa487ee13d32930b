/*
 * Couples a LocGeoPos request with a LocGeoPos result so Gson can read or write both as one
 * object; neither half is created by default.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIService_LocGeoPos {
    @Expose private HCIServiceRequest_LocGeoPos req;
    @Expose private HCIServiceResult_LocGeoPos res;

    public HCIServiceRequest_LocGeoPos getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_LocGeoPos req) {
        this.req = req;
    }

    public HCIServiceResult_LocGeoPos getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_LocGeoPos res) {
        this.res = res;
    }
}
