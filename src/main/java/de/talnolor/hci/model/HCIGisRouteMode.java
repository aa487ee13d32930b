/*
 * Four string-coded constants, U, F, B and T, each with a matching Gson name, stored value and
 * toString result.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisRouteMode {

    @SerializedName("U")
    U("U"),
    @SerializedName("F")
    F("F"),
    @SerializedName("B")
    B("B"),
    @SerializedName("T")
    T("T");
    private final String value;
    private static Map<String, HCIGisRouteMode> constants = new HashMap<String, HCIGisRouteMode>();

    static {
        for (HCIGisRouteMode c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisRouteMode(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Exact lookup in the static map. "F" returns F, while "FB", which HCIGisFilterMode accepts,
     * throws IllegalArgumentException here.
     */
    public static HCIGisRouteMode fromValue(String value) {
        HCIGisRouteMode constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
