package de.talnolor.hci.model;

import com.google.a.a.a;

/**
 * Pairs a LocGeoPos request with its result. Both fields start null, and neither setter checks the
 * other field.
 */
public class HCIService_LocGeoPos {
    @a private HCIServiceRequest_LocGeoPos req;
    @a private HCIServiceResult_LocGeoPos res;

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
