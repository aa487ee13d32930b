package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Wire codes map one to one onto constants, and toString returns the code, so it round-trips
 * through fromValue.
 */
public enum HCIGisFilterMode {

    @b(a = "U")
    U("U"),
    @b(a = "F")
    F("F"),
    @b(a = "B")
    B("B"),
    @b(a = "FB")
    FB("FB"),
    @b(a = "T")
    T("T");
    private final String value;
    /**
     * Filled once in the static block; a duplicate code would silently overwrite the earlier
     * constant.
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
     * Lookup is case-sensitive and exact; an unknown code or null throws IllegalArgumentException
     * instead of returning a default.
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
