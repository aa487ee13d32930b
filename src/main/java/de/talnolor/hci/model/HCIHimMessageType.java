/*
 * Eleven message-type codes: UNDEF, JNY, ROU, LIN, REG, CNTY, GLOB, LOC, FOOT, PSGR and IFRA. Each
 * has a matching Gson name, stored value and toString result, plus a lookup by code.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIHimMessageType {

    @SerializedName("UNDEF")
    UNDEF("UNDEF"),
    @SerializedName("JNY")
    JNY("JNY"),
    @SerializedName("ROU")
    ROU("ROU"),
    @SerializedName("LIN")
    LIN("LIN"),
    @SerializedName("REG")
    REG("REG"),
    @SerializedName("CNTY")
    CNTY("CNTY"),
    @SerializedName("GLOB")
    GLOB("GLOB"),
    @SerializedName("LOC")
    LOC("LOC"),
    @SerializedName("FOOT")
    FOOT("FOOT"),
    @SerializedName("PSGR")
    PSGR("PSGR"),
    @SerializedName("IFRA")
    IFRA("IFRA");
    private final String value;
    /**
     * Filled from values() in the static block after all constants exist, keyed by code, so it
     * ends with eleven entries.
     */
    private static Map<String, HCIHimMessageType> constants = new HashMap<String, HCIHimMessageType>();

    static {
        for (HCIHimMessageType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIHimMessageType(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Exact, case-sensitive lookup: "LOC" returns LOC, but "loc" or null throws
     * IllegalArgumentException rather than falling back to UNDEF.
     */
    public static HCIHimMessageType fromValue(String value) {
        HCIHimMessageType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
