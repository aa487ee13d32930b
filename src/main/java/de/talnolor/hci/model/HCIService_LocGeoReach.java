/*
 * Keeps a reach request and its reach result side by side for Gson; the two fields are independent
 * and start null until a setter or deserialization fills them.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIService_LocGeoReach {

    @Expose private HCIServiceRequest_LocGeoReach req;
    @Expose private HCIServiceResult_LocGeoReach res;

    public HCIServiceRequest_LocGeoReach getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_LocGeoReach req) {
        this.req = req;
    }

    public HCIServiceResult_LocGeoReach getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_LocGeoReach res) {
        this.res = res;
    }
}
