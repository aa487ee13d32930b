package de.talnolor.hci.model;

import com.google.a.a.a;

/**
 * Pairs a Reconstruction request with its result. Both fields start null and are set
 * independently.
 */
public class HCIService_Reconstruction {
    @a private HCIServiceRequest_Reconstruction req;
    @a private HCIServiceResult_Reconstruction res;

    public HCIServiceRequest_Reconstruction getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_Reconstruction req) {
        this.req = req;
    }

    public HCIServiceResult_Reconstruction getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_Reconstruction res) {
        this.res = res;
    }
}
