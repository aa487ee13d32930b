/*
 * Carries the four authentication values of a request; code here only sets them, never reads them,
 * and they leave through serialization.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Authentication block of a request; fields left null are not sent.
 */
public class HCIAuth {

    @Expose
    private HCIAuthType type;
    @Expose
    private String aid;
    @Expose
    private String user;
    @Expose
    private String pw;

    public void setType(HCIAuthType value) {
        this.type = value;
    }

    public void setAid(String value) {
        this.aid = value;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public void setPw(String value) {
        this.pw = value;
    }

}
