/*
 * Describes a station board query as a Gson-mapped bean: a board type, a station and an optional
 * second location, date and time strings, a filter list and counters. Fields are only stored and
 * returned; nothing checks that they agree with each other.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceRequest_StationBoard extends HCIServiceRequest {
    /**
     * Defaults to DEP, so a request built without setType still names a board type.
     */
    @Expose private HCIStationBoardType type = HCIStationBoardType.DEP;
    @Expose private HCILocation stbLoc;
    /**
     * date, dateB and dateE are three independent strings; a caller setting a range must keep them
     * consistent itself, as no code here compares them.
     */
    @Expose private String date;
    @Expose private String dateB;
    @Expose private String dateE;
    @Expose private String time;
    /**
     * dur, per, stbFltrEquiv and maxJny are primitives, so they are always present in the output,
     * as 0, false, false and 50 unless changed.
     */
    @Expose private int dur = 0;
    @Expose private boolean per = false;
    /**
     * Empty, not null, at construction; getJnyFltrL returns this same list, so adding to it
     * changes the request.
     */
    @Expose private List<HCIJourneyFilter> jnyFltrL = new ArrayList<HCIJourneyFilter>();
    @Expose private boolean stbFltrEquiv = false;
    @Expose private HCILocation dirLoc;
    @Expose private int maxJny = 50;

    public HCIStationBoardType getType() {
        return type;
    }

    public void setType(HCIStationBoardType type) {
        this.type = type;
    }

    public HCILocation getStbLoc() {
        return stbLoc;
    }

    public void setStbLoc(HCILocation stbLoc) {
        this.stbLoc = stbLoc;
    }

    public HCILocation getDirLoc() {
        return dirLoc;
    }

    public void setDirLoc(HCILocation dirLoc) {
        this.dirLoc = dirLoc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateB() {
        return dateB;
    }

    public void setDateB(String dateB) {
        this.dateB = dateB;
    }

    public String getDateE() {
        return dateE;
    }

    public void setDateE(String dateE) {
        this.dateE = dateE;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDur() {
        return dur;
    }

    public void setDur(int dur) {
        this.dur = dur;
    }

    public boolean isPer() {
        return per;
    }

    public void setPer(boolean per) {
        this.per = per;
    }

    public int getMaxJny() {
        return maxJny;
    }

    public void setMaxJny(int maxJny) {
        this.maxJny = maxJny;
    }

    public boolean isStbFltrEquiv() {
        return stbFltrEquiv;
    }

    public void setStbFltrEquiv(boolean stbFltrEquiv) {
        this.stbFltrEquiv = stbFltrEquiv;
    }

    public List<HCIJourneyFilter> getJnyFltrL() {
        return jnyFltrL;
    }

    public void setJnyFltrL(List<HCIJourneyFilter> jnyFltrL) {
        this.jnyFltrL = jnyFltrL;
    }
}
