/*
 * Bundles a filter type, a filter mode, a meta string and an optional HCIGisProfile as exposed
 * fields for Gson.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGisFilter {

    /**
     * Both enums start at their U constant, so a new object is not null here. The same holds for
     * one that Gson builds through the implicit no-arg constructor from JSON that omits these
     * keys.
     */
    @Expose
    private HCIGisFilterType type = HCIGisFilterType.U;
    @Expose
    private HCIGisFilterMode mode = HCIGisFilterMode.U;
    @Expose
    private String meta;
    @Expose
    private HCIGisProfile profile;

    public HCIGisFilterType getType() {
        return type;
    }

    public void setType(HCIGisFilterType value) {
        this.type = value;
    }

    public HCIGisFilterMode getMode() {
        return mode;
    }

    public void setMode(HCIGisFilterMode value) {
        this.mode = value;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String value) {
        this.meta = value;
    }

    public HCIGisProfile getProfile() {
        return profile;
    }

    public void setProfile(HCIGisProfile value) {
        this.profile = value;
    }

}
