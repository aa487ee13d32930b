/*
 * Describes one section of a connection. It has a type, optional departure and arrival stops, a
 * journey or route part, nested child sections, and head and foot message lists. Gson fills
 * objects made by the default constructor, so fields missing from the JSON keep their initial
 * values.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIConSection {

    @Expose
    private HCIConSectionType type;
    /**
     * -1 is the value kept when the JSON gives no icon index.
     */
    @Expose
    private int icoX = -1;
    @Expose
    private HCIJourneyStop dep;
    @Expose
    private HCIJourneyStop arr;
    @Expose
    private HCIJourney jny;
    @Expose
    private HCIGisRoute gis;
    /**
     * Sections can nest through this list; it starts empty, so callers can iterate without a null
     * check unless a setter stored null.
     */
    @Expose
    private List<HCIConSection> childSecL = new ArrayList<HCIConSection>();
    @Expose
    private List<HCIMessage> headMsgL = new ArrayList<HCIMessage>();
    @Expose
    private List<HCIMessage> footMsgL = new ArrayList<HCIMessage>();

    public HCIConSectionType getType() {
        return type;
    }

    public void setType(HCIConSectionType type) {
        this.type = type;
    }

    public int getIcoX() {
        return icoX;
    }

    public void setIcoX(int icoX) {
        this.icoX = icoX;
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

    public HCIJourney getJny() {
        return jny;
    }

    public void setJny(HCIJourney jny) {
        this.jny = jny;
    }

    public HCIGisRoute getGis() {
        return gis;
    }

    public void setGis(HCIGisRoute gis) {
        this.gis = gis;
    }

    public List<HCIConSection> getChildSecL() {
        return childSecL;
    }

    public void setChildSecL(List<HCIConSection> childSecL) {
        this.childSecL = childSecL;
    }

    public List<HCIMessage> getHeadMsgL() {
        return headMsgL;
    }

    public void setHeadMsgL(List<HCIMessage> headMsgL) {
        this.headMsgL = headMsgL;
    }

    public List<HCIMessage> getFootMsgL() {
        return footMsgL;
    }

    public void setFootMsgL(List<HCIMessage> footMsgL) {
        this.footMsgL = footMsgL;
    }

}
