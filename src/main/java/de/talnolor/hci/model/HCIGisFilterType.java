/*
 * Three string-coded constants, U, P and M, each serialized by Gson under its own code and printed
 * by toString as that code.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisFilterType {

    @SerializedName("U")
    U("U"),
    @SerializedName("P")
    P("P"),
    @SerializedName("M")
    M("M");
    private final String value;
    private static Map<String, HCIGisFilterType> constants = new HashMap<String, HCIGisFilterType>();

    static {
        for (HCIGisFilterType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisFilterType(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Exact lookup in the static map built from values(). "P" returns P, but "p" throws
     * IllegalArgumentException with message "p" instead of falling back to U.
     */
    public static HCIGisFilterType fromValue(String value) {
        HCIGisFilterType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
