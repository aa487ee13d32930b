/*
 * Pairs a reconstruction request with a reconstruction result for Gson; both fields start null,
 * and setting one does not affect or check the other.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIService_Reconstruction {
    @Expose private HCIServiceRequest_Reconstruction req;
    @Expose private HCIServiceResult_Reconstruction res;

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
