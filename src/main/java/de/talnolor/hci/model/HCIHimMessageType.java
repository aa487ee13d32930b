package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Message type codes; UNDEF is the default in HCIHimMessage.
 */
public enum HCIHimMessageType {

    @b(a = "UNDEF")
    UNDEF("UNDEF"),
    @b(a = "JNY")
    JNY("JNY"),
    @b(a = "ROU")
    ROU("ROU"),
    @b(a = "LIN")
    LIN("LIN"),
    @b(a = "REG")
    REG("REG"),
    @b(a = "CNTY")
    CNTY("CNTY"),
    @b(a = "GLOB")
    GLOB("GLOB"),
    @b(a = "LOC")
    LOC("LOC"),
    @b(a = "FOOT")
    FOOT("FOOT"),
    @b(a = "PSGR")
    PSGR("PSGR"),
    @b(a = "IFRA")
    IFRA("IFRA");
    private final String value;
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
     * Any code outside this set, or null, throws IllegalArgumentException.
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
