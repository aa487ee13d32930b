package de.talnolor.hci.model;

import com.google.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for HCIServiceRequest_StationBoard. The defaults are type DEP, dur 0, per false,
 * stbFltrEquiv false and maxJny 50. The location, date and time fields start null.
 */
public class HCIServiceRequest_StationBoard extends HCIServiceRequest {
    @a private HCIStationBoardType type = HCIStationBoardType.DEP;
    @a private HCILocation stbLoc;
    @a private String date;
    /**
     * dateB and dateE are kept separate from date and start null independently of it.
     */
    @a private String dateB;
    @a private String dateE;
    @a private String time;
    @a private int dur = 0;
    @a private boolean per = false;
    /**
     * Starts as an empty list, so getJnyFltrL returns a live list that callers may fill. The
     * setter may swap in null.
     */
    @a private List<HCIJourneyFilter> jnyFltrL = new ArrayList<HCIJourneyFilter>();
    @a private boolean stbFltrEquiv = false;
    @a private HCILocation dirLoc;
    /**
     * At most 50 unless a caller changes it. The setter does not check the range.
     */
    @a private int maxJny = 50;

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
