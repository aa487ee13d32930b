/*
 * Pairs a GIS route request with its result in one Gson-mapped object; both halves start null and
 * are set independently, with nothing checking that they belong together.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIService_GisRoute {
    @Expose private HCIServiceRequest_GisRoute req;
    @Expose private HCIServiceResult_GisRoute res;

    public HCIServiceRequest_GisRoute getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_GisRoute req) {
        this.req = req;
    }

    public HCIServiceResult_GisRoute getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_GisRoute res) {
        this.res = res;
    }
}
