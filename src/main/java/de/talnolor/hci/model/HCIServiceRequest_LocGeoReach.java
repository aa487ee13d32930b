/*
 * Holds the parameters of a reach query for Gson: a location, date and time strings, a journey
 * filter list and the values frwd, maxChg and maxDur, each with plain accessors and no validation.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceRequest_LocGeoReach extends HCIServiceRequest {

    @Expose private HCILocation loc;
    @Expose private String date;
    @Expose private String time;
    /**
     * Starts empty rather than null, and the getter returns this same list, so callers can add
     * filters in place.
     */
    @Expose private List<HCIJourneyFilter> jnyFltrL = new ArrayList<HCIJourneyFilter>();
    /**
     * As primitives these three are always serialized, starting at true, 1 and 60 unless set.
     */
    @Expose private boolean frwd = true;
    @Expose private int maxChg = 1;
    @Expose private int maxDur = 60;

    public HCILocation getLoc() {
        return loc;
    }

    public void setLoc(HCILocation loc) {
        this.loc = loc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isFrwd() {
        return frwd;
    }

    public void setFrwd(boolean frwd) {
        this.frwd = frwd;
    }

    public int getMaxChg() {
        return maxChg;
    }

    public void setMaxChg(int maxChg) {
        this.maxChg = maxChg;
    }

    public int getMaxDur() {
        return maxDur;
    }

    public void setMaxDur(int maxDur) {
        this.maxDur = maxDur;
    }

    public List<HCIJourneyFilter> getJnyFltrL() {
        return jnyFltrL;
    }

    public void setJnyFltrL(List<HCIJourneyFilter> jnyFltrL) {
        this.jnyFltrL = jnyFltrL;
    }

}
