/*
 * Carries one connection of an HCI result: its ids, date, departure and arrival stops, duration,
 * change count, flags and ordered list of sections. Tariff and message lists and other optional
 * parts sit alongside. Gson fills objects created by the default constructor, so fields missing
 * from the JSON keep their initial values: empty lists, 0 and false.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIConnection {

    @Expose
    private String cid;
    @Expose
    private HCITariffResult trfRes;
    @Expose
    private List<HCITariffRef> ovwTrfRefL = new ArrayList<HCITariffRef>();
    @Expose
    private List<HCIMessage> ovwMsgL = new ArrayList<HCIMessage>();
    @Expose
    private String date;
    @Expose
    private HCIJourneyStop dep;
    @Expose
    private HCIJourneyStop arr;
    @Expose
    private String dur;
    @Expose
    private HCIEco eco;
    @Expose
    private String ctxRecon;
    @Expose
    private HCIServiceDays sDays;
    /**
     * Stays 0 when the JSON has no chg value.
     */
    @Expose
    private int chg = 0;
    /**
     * These three flags default to false when absent. Their accessors are named by prefixing "is"
     * to the field name, giving isIsNotRdbl, isIsAlt and isHasAlt.
     */
    @Expose
    private boolean isNotRdbl = false;
    @Expose
    private boolean isAlt = false;
    @Expose
    private boolean hasAlt = false;
    /**
     * Holds the connection's sections in the order received. Each one may itself hold child
     * sections.
     */
    @Expose
    private List<HCIConSection> secL = new ArrayList<HCIConSection>();

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDur() {
        return dur;
    }

    public void setDur(String dur) {
        this.dur = dur;
    }

    public int getChg() {
        return chg;
    }

    public void setChg(int chg) {
        this.chg = chg;
    }

    /**
     * The accessor for sDays capitalizes the whole prefix as getSDays.
     */
    public HCIServiceDays getSDays() {
        return sDays;
    }

    public void setSDays(HCIServiceDays sDays) {
        this.sDays = sDays;
    }

    public boolean isIsNotRdbl() {
        return isNotRdbl;
    }

    public void setIsNotRdbl(boolean isNotRdbl) {
        this.isNotRdbl = isNotRdbl;
    }

    public boolean isIsAlt() {
        return isAlt;
    }

    public void setIsAlt(boolean isAlt) {
        this.isAlt = isAlt;
    }

    public boolean isHasAlt() {
        return hasAlt;
    }

    public void setHasAlt(boolean hasAlt) {
        this.hasAlt = hasAlt;
    }

    public HCIJourneyStop getDep() {
        return dep;
    }

    public void setDep(HCIJourneyStop dep) {
        this.dep = dep;
    }

    public HCIJourneyStop getArr() {
        return arr;
    }

    public void setArr(HCIJourneyStop arr) {
        this.arr = arr;
    }

    public List<HCIConSection> getSecL() {
        return secL;
    }

    public void setSecL(List<HCIConSection> secL) {
        this.secL = secL;
    }

    public String getCtxRecon() {
        return ctxRecon;
    }

    public void setCtxRecon(String ctxRecon) {
        this.ctxRecon = ctxRecon;
    }

    public HCITariffResult getTrfRes() {
        return trfRes;
    }

    public void setTrfRes(HCITariffResult trfRes) {
        this.trfRes = trfRes;
    }

    public List<HCITariffRef> getOvwTrfRefL() {
        return ovwTrfRefL;
    }

    public void setOvwTrfRefL(List<HCITariffRef> ovwTrfRefL) {
        this.ovwTrfRefL = ovwTrfRefL;
    }

    public List<HCIMessage> getOvwMsgL() {
        return ovwMsgL;
    }

    public void setOvwMsgL(List<HCIMessage> ovwMsgL) {
        this.ovwMsgL = ovwMsgL;
    }

    public HCIEco getEco() {
        return eco;
    }

    public void setEco(HCIEco eco) {
        this.eco = eco;
    }

}
