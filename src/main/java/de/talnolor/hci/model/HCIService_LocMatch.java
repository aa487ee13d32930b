/*
 * Joins a location match request to its result type in one exposed bean; nothing here enforces
 * that the result answers the stored request.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIService_LocMatch {

    @Expose private HCIServiceRequest_LocMatch req;
    @Expose private HCIServiceResult_LocMatch res;

    public HCIServiceRequest_LocMatch getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_LocMatch req) {
        this.req = req;
    }

    public HCIServiceResult_LocMatch getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_LocMatch res) {
        this.res = res;
    }
}
