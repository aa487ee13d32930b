package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Profile type codes; U is the default in HCIGisProfile.
 */
public enum HCIGisType {

    @b(a = "U")
    U("U"),
    @b(a = "F")
    F("F"),
    @b(a = "B")
    B("B"),
    @b(a = "P")
    P("P"),
    @b(a = "K")
    K("K"),
    @b(a = "T")
    T("T"),
    @b(a = "TE")
    TE("TE");
    private final String value;
    private static Map<String, HCIGisType> constants = new HashMap<String, HCIGisType>();

    static {
        for (HCIGisType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisType(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Strict lookup; unknown or null input throws IllegalArgumentException.
     */
    public static HCIGisType fromValue(String value) {
        HCIGisType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
