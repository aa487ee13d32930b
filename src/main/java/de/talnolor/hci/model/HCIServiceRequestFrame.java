/*
 * One service call inside a request: meth names the operation, req carries its parameters and cfg
 * its options. req is typed Object, so Gson serializes it by its runtime class, such as a GisRoute
 * or LocGeoPos request.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceRequestFrame {

    @Expose
    private String id;
    @Expose
    private HCIServiceMethod meth;
    @Expose
    private Object req;
    @Expose
    private HCIRequestConfig cfg;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public HCIServiceMethod getMeth() {
        return meth;
    }

    public void setMeth(HCIServiceMethod value) {
        this.meth = value;
    }

    public Object getReq() {
        return req;
    }

    public void setReq(Object value) {
        this.req = value;
    }

    public HCIRequestConfig getCfg() {
        return cfg;
    }

    public void setCfg(HCIRequestConfig value) {
        this.cfg = value;
    }

}
