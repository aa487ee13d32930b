package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant names differ from codes where a code holds a digit: T_4_L maps to "T4L" and T_2_L to
 * "T2L", so lookups must use the code string.
 */
public enum HCIGisRoadType {

    @b(a = "U")
    U("U"),
    @b(a = "M")
    M("M"),
    @b(a = "H")
    H("H"),
    @b(a = "T")
    T("T"),
    @b(a = "T4L")
    T_4_L("T4L"),
    @b(a = "T2L")
    T_2_L("T2L"),
    @b(a = "TR")
    TR("TR"),
    @b(a = "NT")
    NT("NT"),
    @b(a = "CT")
    CT("CT"),
    @b(a = "R")
    R("R"),
    @b(a = "B")
    B("B"),
    @b(a = "CW")
    CW("CW"),
    @b(a = "F")
    F("F");
    private final String value;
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
     * Expects the code form, so "T4L" succeeds and "T_4_L" throws IllegalArgumentException.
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
