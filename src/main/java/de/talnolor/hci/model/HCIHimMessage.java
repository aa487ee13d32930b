/*
 * Holds one message as exposed Gson fields: hid, an HCIHimMessageType, an act flag, the five
 * strings pub, head, lead, text and tckr, and the ints icoX and prio. Only the type, act, icoX and
 * prio have initializers; the strings stay null until set or read from JSON.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIHimMessage {

    @Expose
    private String hid;
    /**
     * Starts at UNDEF, so the type is not null on a fresh object; setType still accepts null.
     */
    @Expose
    private HCIHimMessageType type = HCIHimMessageType.UNDEF;
    /**
     * Unlike the boolean flags elsewhere in this model, it defaults to true, so a message read
     * from JSON without an act key reads back true.
     */
    @Expose
    private boolean act = true;
    @Expose
    private String pub;
    @Expose
    private String head;
    @Expose
    private String lead;
    @Expose
    private String text;
    @Expose
    private String tckr;
    /**
     * Defaults to -1 while prio defaults to 0; neither setter checks the range of the value it
     * stores.
     */
    @Expose
    private int icoX = -1;
    @Expose
    private int prio = 0;

    public String getHid() {
        return hid;
    }

    public void setHid(String value) {
        this.hid = value;
    }

    public HCIHimMessageType getType() {
        return type;
    }

    public void setType(HCIHimMessageType value) {
        this.type = value;
    }

    public boolean isAct() {
        return act;
    }

    public void setAct(boolean value) {
        this.act = value;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String value) {
        this.pub = value;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String value) {
        this.head = value;
    }

    public String getLead() {
        return lead;
    }

    public void setLead(String value) {
        this.lead = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getTckr() {
        return tckr;
    }

    public void setTckr(String value) {
        this.tckr = value;
    }

    public int getIcoX() {
        return icoX;
    }

    public void setIcoX(int value) {
        this.icoX = value;
    }

    public int getPrio() {
        return prio;
    }

    public void setPrio(int value) {
        this.prio = value;
    }

}
