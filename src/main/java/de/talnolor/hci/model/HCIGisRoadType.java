/*
 * Thirteen road-type codes, each with a Gson name, toString and a fromValue lookup. Two constants
 * differ from their codes: T_4_L is written and read as "T4L", and T_2_L as "T2L".
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisRoadType {

    @SerializedName("U")
    U("U"),
    @SerializedName("M")
    M("M"),
    @SerializedName("H")
    H("H"),
    @SerializedName("T")
    T("T"),
    @SerializedName("T4L")
    T_4_L("T4L"),
    @SerializedName("T2L")
    T_2_L("T2L"),
    @SerializedName("TR")
    TR("TR"),
    @SerializedName("NT")
    NT("NT"),
    @SerializedName("CT")
    CT("CT"),
    @SerializedName("R")
    R("R"),
    @SerializedName("B")
    B("B"),
    @SerializedName("CW")
    CW("CW"),
    @SerializedName("F")
    F("F");
    private final String value;
    /**
     * Keys are the codes, not the constant names. So fromValue("T4L") finds T_4_L while
     * fromValue("T_4_L") throws, and Enum.valueOf works the other way round.
     */
    private static Map<String, HCIGisRoadType> constants = new HashMap<String, HCIGisRoadType>();

    static {
        for (HCIGisRoadType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisRoadType(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Exact, case-sensitive lookup; any code not among the thirteen throws
     * IllegalArgumentException with that code as its message.
     */
    public static HCIGisRoadType fromValue(String value) {
        HCIGisRoadType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
