/*
 * Gathers one journey as exposed Gson fields. These cover jid and date, prodX, dirTxt, a status,
 * four boolean flags and a stbStop. They also cover four lists of stops, service days, remarks and
 * HCIJourneyHimMsg entries, a polyline, two HCIJourneyFreq values and ctxRecon. Scalars and status
 * start at fixed defaults, lists start empty and other object references start null, so a new
 * instance holds these values. An instance read from JSON lacking those keys holds them too.
 * Getters return the stored references, and setters replace them without copies or checks.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIJourney {

    @Expose
    private String jid;
    @Expose
    private String date;
    /**
     * Defaults to -1 rather than 0, the same default HCIHimMessage uses for icoX; setProdX accepts
     * any int.
     */
    @Expose
    private int prodX = -1;
    @Expose
    private String dirTxt;
    /**
     * Defaults to the P constant of HCIJourneyStatus, so status is not null on a fresh journey.
     */
    @Expose
    private HCIJourneyStatus status = HCIJourneyStatus.P;
    /**
     * The four flags are primitive booleans that default to false. Their accessors add an is or
     * set prefix to the field name, as in isIsCncl and setIsCncl for isCncl, while Gson still uses
     * the field names themselves as JSON keys.
     */
    @Expose
    private boolean isCncl = false;
    @Expose
    private boolean isRedir = false;
    @Expose
    private boolean isRchbl = false;
    @Expose
    private boolean isWait = false;
    /**
     * A single HCIJourneyStop held apart from stopL; nothing here keeps it equal to, or contained
     * in, any entry of that list.
     */
    @Expose
    private HCIJourneyStop stbStop;
    /**
     * stopL, sDaysL, remL and himL each start as their own empty ArrayList, so two new journeys do
     * not share a list. Each getter hands out that same list, so adding to it changes this
     * journey.
     */
    @Expose
    private List<HCIJourneyStop> stopL = new ArrayList<HCIJourneyStop>();
    @Expose
    private List<HCIServiceDays> sDaysL = new ArrayList<HCIServiceDays>();
    @Expose
    private List<HCIJourneyRemark> remL = new ArrayList<HCIJourneyRemark>();
    @Expose
    private List<HCIJourneyHimMsg> himL = new ArrayList<HCIJourneyHimMsg>();
    @Expose
    private HCIPolyline poly;
    /**
     * freq and freqRT are two independent HCIJourneyFreq references, both null until set; setting
     * one does not affect the other.
     */
    @Expose
    private HCIJourneyFreq freq;
    @Expose
    private HCIJourneyFreq freqRT;
    @Expose
    private String ctxRecon;

    public String getJid() {
        return jid;
    }

    public void setJid(String value) {
        this.jid = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public int getProdX() {
        return prodX;
    }

    public void setProdX(int value) {
        this.prodX = value;
    }

    public String getDirTxt() {
        return dirTxt;
    }

    public void setDirTxt(String value) {
        this.dirTxt = value;
    }

    public HCIJourneyStatus getStatus() {
        return status;
    }

    public void setStatus(HCIJourneyStatus value) {
        this.status = value;
    }

    public boolean isIsCncl() {
        return isCncl;
    }

    public void setIsCncl(boolean value) {
        this.isCncl = value;
    }

    public boolean isIsRedir() {
        return isRedir;
    }

    public void setIsRedir(boolean value) {
        this.isRedir = value;
    }

    public boolean isIsRchbl() {
        return isRchbl;
    }

    public void setIsRchbl(boolean value) {
        this.isRchbl = value;
    }

    public boolean isIsWait() {
        return isWait;
    }

    public void setIsWait(boolean value) {
        this.isWait = value;
    }

    public HCIJourneyStop getStbStop() {
        return stbStop;
    }

    public void setStbStop(HCIJourneyStop value) {
        this.stbStop = value;
    }

    public List<HCIJourneyStop> getStopL() {
        return stopL;
    }

    public void setStopL(List<HCIJourneyStop> value) {
        this.stopL = value;
    }

    public List<HCIServiceDays> getSDaysL() {
        return sDaysL;
    }

    public void setSDaysL(List<HCIServiceDays> value) {
        this.sDaysL = value;
    }

    public List<HCIJourneyRemark> getRemL() {
        return remL;
    }

    public void setRemL(List<HCIJourneyRemark> value) {
        this.remL = value;
    }

    public List<HCIJourneyHimMsg> getHimL() {
        return himL;
    }

    public void setHimL(List<HCIJourneyHimMsg> value) {
        this.himL = value;
    }

    public HCIPolyline getPoly() {
        return poly;
    }

    public void setPoly(HCIPolyline value) {
        this.poly = value;
    }

    public HCIJourneyFreq getFreq() {
        return freq;
    }

    public void setFreq(HCIJourneyFreq value) {
        this.freq = value;
    }

    public HCIJourneyFreq getFreqRT() {
        return freqRT;
    }

    public void setFreqRT(HCIJourneyFreq value) {
        this.freqRT = value;
    }

    public String getCtxRecon() {
        return ctxRecon;
    }

    public void setCtxRecon(String value) {
        this.ctxRecon = value;
    }

}
