/*
 * Maps five string codes to constants. @SerializedName gives Gson the same code, toString returns
 * it, and fromValue looks it up in a static map that is filled once from values().
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisFilterMode {

    @SerializedName("U")
    U("U"),
    @SerializedName("F")
    F("F"),
    @SerializedName("B")
    B("B"),
    @SerializedName("FB")
    FB("FB"),
    @SerializedName("T")
    T("T");
    private final String value;
    /**
     * The static block below fills this map after every constant exists, keyed by code; for
     * example "FB" maps to FB.
     */
    private static Map<String, HCIGisFilterMode> constants = new HashMap<String, HCIGisFilterMode>();

    static {
        for (HCIGisFilterMode c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisFilterMode(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Looks up an exact, case-sensitive code. For any string not in the map, such as "X",
     * lowercase "fb" or null, it throws IllegalArgumentException with that value as its message.
     */
    public static HCIGisFilterMode fromValue(String value) {
        HCIGisFilterMode constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
