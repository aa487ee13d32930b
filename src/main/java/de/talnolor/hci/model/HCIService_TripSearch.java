/*
 * Keeps a trip search request and its result together for Gson to map as one object; both start
 * null, and the typed fields stop other request kinds being stored.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A TRIPSEARCH request and its result.
 */
public class HCIService_TripSearch {

    @Expose private HCIServiceRequest_TripSearch req;
    @Expose private HCIServiceResult_TripSearch res;

    public HCIServiceRequest_TripSearch getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_TripSearch req) {
        this.req = req;
    }

    public HCIServiceResult_TripSearch getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_TripSearch res) {
        this.res = res;
    }
}
