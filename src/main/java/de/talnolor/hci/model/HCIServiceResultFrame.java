/*
 * Wraps one service answer for Gson: an id, the method, an error code with optional text, and a
 * result typed as the HCIServiceResult base class.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceResultFrame {
    @Expose private String id;
    @Expose private HCIServiceMethod meth;
    /**
     * Starts as OK; Gson fills fields into an instance made by the no-arg constructor, so a frame
     * whose JSON lacks err keeps OK.
     */
    @Expose private HCIServiceError err = HCIServiceError.OK;
    @Expose private String errTxt;
    @Expose private HCIServiceResult res;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HCIServiceMethod getMeth() {
        return meth;
    }

    public void setMeth(HCIServiceMethod meth) {
        this.meth = meth;
    }

    public HCIServiceError getErr() {
        return err;
    }

    public void setErr(HCIServiceError err) {
        this.err = err;
    }

    public HCIServiceResult getRes() {
        return res;
    }

    public void setRes(HCIServiceResult res) {
        this.res = res;
    }

    public String getErrTxt() {
        return errTxt;
    }

    public void setErrTxt(String errTxt) {
        this.errTxt = errTxt;
    }
}
