/*
 * Gathers the inputs of a trip search into one Gson-mapped bean: departure, arrival and via
 * location lists, journey and GIS filter lists, an outbound date and time, and many flags and
 * counters. Callers fill it through setters or by adding to the lists the getters return; no
 * method validates or relates the values.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceRequest_TripSearch extends HCIServiceRequest {
    /**
     * All five lists start empty rather than null, and each getter returns the stored list itself,
     * so a caller can fill it in place; a setter swaps in whatever list it is given, null
     * included.
     */
    @Expose private List<HCILocation> depLocL = new ArrayList<HCILocation>();
    @Expose private List<HCILocation> arrLocL = new ArrayList<HCILocation>();
    @Expose private List<HCILocation> viaLocL = new ArrayList<HCILocation>();
    @Expose private List<HCIJourneyFilter> jnyFltrL = new ArrayList<HCIJourneyFilter>();
    @Expose private List<HCIGisFilter> gisFltrL = new ArrayList<HCIGisFilter>();

    /**
     * Starts as the string "1" and is sent as is unless replaced through setCtxScr.
     */
    @Expose private String ctxScr = "1";
    /**
     * outDate and outTime stay null until set, and Gson leaves null fields out unless it is told
     * to serialize nulls.
     */
    @Expose private String outDate;
    @Expose private String outTime;
    @Expose private boolean frwd = true;
    @Expose private boolean ushrp = false;
    /**
     * Starts at 1000; the setter accepts any int, negative values included.
     */
    @Expose private int maxChg = 1000;
    /**
     * getPT starts true and getIV false, so by default only getPT is sent as true.
     */
    @Expose private boolean getPT = true;
    @Expose private boolean getIV = false;
    @Expose private boolean getPolyline = false;
    @Expose private boolean getPasslist = false;
    /**
     * numB starts at 0 and numF at 3; neither setter checks sign or range.
     */
    @Expose private int numB = 0;
    @Expose private int numF = 3;

    /**
     * Has no initializer, so it starts false like any boolean field, and being primitive it is
     * serialized even when never set.
     */
    @Expose private boolean getTariff;

    /**
     * The three change-time values start at -1 and, as ints, always appear in the output; setting
     * one leaves the other two untouched.
     */
    @Expose private int extChgTime = -1;
    @Expose private int minChgTime = -1;
    @Expose private int maxChgTime = -1;

    @Expose private int period = 0;

    public String getCtxScr() {
        return ctxScr;
    }

    public void setCtxScr(String ctxScr) {
        this.ctxScr = ctxScr;
    }

    public List<HCILocation> getDepLocL() {
        return depLocL;
    }

    public void setDepLocL(List<HCILocation> depLocL) {
        this.depLocL = depLocL;
    }

    public List<HCILocation> getArrLocL() {
        return arrLocL;
    }

    public void setArrLocL(List<HCILocation> arrLocL) {
        this.arrLocL = arrLocL;
    }

    public List<HCILocation> getViaLocL() {
        return viaLocL;
    }

    public void setViaLocL(List<HCILocation> viaLocL) {
        this.viaLocL = viaLocL;
    }

    public String getOutDate() {
        return outDate;
    }

    public void setOutDate(String outDate) {
        this.outDate = outDate;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public boolean isFrwd() {
        return frwd;
    }

    public void setFrwd(boolean frwd) {
        this.frwd = frwd;
    }

    public boolean isUshrp() {
        return ushrp;
    }

    public void setUshrp(boolean ushrp) {
        this.ushrp = ushrp;
    }

    public int getMaxChg() {
        return maxChg;
    }

    public void setMaxChg(int maxChg) {
        this.maxChg = maxChg;
    }

    public List<HCIJourneyFilter> getJnyFltrL() {
        return jnyFltrL;
    }

    public void setJnyFltrL(List<HCIJourneyFilter> jnyFltrL) {
        this.jnyFltrL = jnyFltrL;
    }

    public List<HCIGisFilter> getGisFltrL() {
        return gisFltrL;
    }

    public void setGisFltrL(List<HCIGisFilter> gisFltrL) {
        this.gisFltrL = gisFltrL;
    }

    public boolean isGetPT() {
        return getPT;
    }

    public void setGetPT(boolean getPT) {
        this.getPT = getPT;
    }

    public boolean isGetIV() {
        return getIV;
    }

    public void setGetIV(boolean getIV) {
        this.getIV = getIV;
    }

    public int getNumF() {
        return numF;
    }

    public void setNumF(int numF) {
        this.numF = numF;
    }

    public int getNumB() {
        return numB;
    }

    public void setNumB(int numB) {
        this.numB = numB;
    }

    public boolean isGetPolyline() {
        return getPolyline;
    }

    public void setGetPolyline(boolean getPolyline) {
        this.getPolyline = getPolyline;
    }

    public boolean isGetPasslist() {
        return getPasslist;
    }

    public void setGetPasslist(boolean getPasslist) {
        this.getPasslist = getPasslist;
    }

    public boolean isGetTariff() {
        return getTariff;
    }

    public void setGetTariff(boolean getTariff) {
        this.getTariff = getTariff;
    }

    public int getExtChgTime() {
        return extChgTime;
    }

    public void setExtChgTime(int extChgTime) {
        this.extChgTime = extChgTime;
    }

    public int getMinChgTime() {
        return minChgTime;
    }

    public void setMinChgTime(int minChgTime) {
        this.minChgTime = minChgTime;
    }

    public int getMaxChgTime() {
        return maxChgTime;
    }

    public void setMaxChgTime(int maxChgTime) {
        this.maxChgTime = maxChgTime;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
