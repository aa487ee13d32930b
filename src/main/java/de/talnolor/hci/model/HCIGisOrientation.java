package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Orientation codes; U is the default that segments start with, so it must not be removed.
 */
public enum HCIGisOrientation {

    @b(a = "U")
    U("U"),
    @b(a = "N")
    N("N"),
    @b(a = "S")
    S("S"),
    @b(a = "E")
    E("E"),
    @b(a = "W")
    W("W"),
    @b(a = "NE")
    NE("NE"),
    @b(a = "SE")
    SE("SE"),
    @b(a = "NW")
    NW("NW"),
    @b(a = "SW")
    SW("SW");
    private final String value;
    private static Map<String, HCIGisOrientation> constants = new HashMap<String, HCIGisOrientation>();

    static {
        for (HCIGisOrientation c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisOrientation(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Strict lookup; any string outside the nine codes throws IllegalArgumentException.
     */
    public static HCIGisOrientation fromValue(String value) {
        HCIGisOrientation constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
