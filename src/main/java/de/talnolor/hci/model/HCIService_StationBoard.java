/*
 * Stores the station board request in req and its answer in res for Gson; each typed field starts
 * null and is replaced only through its setter or by deserialization.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A STATIONBOARD request and its result.
 */
public class HCIService_StationBoard {

    @Expose private HCIServiceRequest_StationBoard req;
    @Expose private HCIServiceResult_StationBoard res;

    public HCIServiceRequest_StationBoard getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_StationBoard req) {
        this.req = req;
    }

    public HCIServiceResult_StationBoard getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_StationBoard res) {
        this.res = res;
    }
}
