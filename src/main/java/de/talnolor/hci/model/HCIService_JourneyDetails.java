/*
 * Bundles a journey details request and the matching result type for Gson, each reachable through
 * its own getter and setter and left null until assigned.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIService_JourneyDetails {
    @Expose private HCIServiceRequest_JourneyDetails req;
    @Expose private HCIServiceResult_JourneyDetails res;

    public HCIServiceRequest_JourneyDetails getReq() {
        return req;
    }

    public void setReq(HCIServiceRequest_JourneyDetails req) {
        this.req = req;
    }

    public HCIServiceResult_JourneyDetails getRes() {
        return res;
    }

    public void setRes(HCIServiceResult_JourneyDetails res) {
        this.res = res;
    }
}
