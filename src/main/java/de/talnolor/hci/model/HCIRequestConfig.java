/*
 * Per-frame options for a service call, serialized by Gson through @Expose. Each flag defaults to
 * false and the polyline encoding to N, so a config built without calling any setter asks for
 * nothing extra.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIRequestConfig {

    @Expose
    private boolean plst = false;
    @Expose
    private boolean poly = false;
    /**
     * This class does not tie polyEnc to poly; each is set and serialized on its own.
     */
    @Expose
    private HCIPolylineEncoding polyEnc = HCIPolylineEncoding.N;
    @Expose
    private boolean eco = false;
    @Expose
    private boolean tarif = false;

    public boolean isPlst() {
        return plst;
    }

    public void setPlst(boolean value) {
        this.plst = value;
    }

    public boolean isPoly() {
        return poly;
    }

    public void setPoly(boolean value) {
        this.poly = value;
    }

    public HCIPolylineEncoding getPolyEnc() {
        return polyEnc;
    }

    public void setPolyEnc(HCIPolylineEncoding value) {
        this.polyEnc = value;
    }

    public boolean isEco() {
        return eco;
    }

    public void setEco(boolean value) {
        this.eco = value;
    }

    public boolean isTarif() {
        return tarif;
    }

    public void setTarif(boolean value) {
        this.tarif = value;
    }

}
