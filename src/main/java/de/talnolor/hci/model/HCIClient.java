/*
 * Carries the six client values of a request in fields set one by one; none has a getter, so the
 * block is only filled here and read by serialization.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Client block of a request: who asks, with which app and system.
 */
public class HCIClient {

    @Expose
    private HCIClientId id;
    @Expose
    private String name;
    @Expose
    private String ua;
    @Expose
    private HCIClientType type;
    @Expose
    private String os;
    @Expose
    private String v;

    /**
     * Each setter only stores its value without checks, so passing null clears the field again.
     */
    public void setId(HCIClientId value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setUa(String value) {
        this.ua = value;
    }

    public void setType(HCIClientType value) {
        this.type = value;
    }

    public void setOs(String value) {
        this.os = value;
    }

    public void setV(String value) {
        this.v = value;
    }

}
