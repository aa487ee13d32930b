package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are compared exactly, so a new server code needs a new constant here, or fromValue will
 * throw on it.
 */
public enum HCIGisManoeuvre {

    @b(a = "NO")
    NO("NO"),
    @b(a = "FR")
    FR("FR"),
    @b(a = "TO")
    TO("TO"),
    @b(a = "ON")
    ON("ON"),
    @b(a = "LE")
    LE("LE"),
    @b(a = "RI")
    RI("RI"),
    @b(a = "KL")
    KL("KL"),
    @b(a = "KR")
    KR("KR"),
    @b(a = "HL")
    HL("HL"),
    @b(a = "HR")
    HR("HR"),
    @b(a = "KHL")
    KHL("KHL"),
    @b(a = "KHR")
    KHR("KHR"),
    @b(a = "SL")
    SL("SL"),
    @b(a = "SR")
    SR("SR"),
    @b(a = "KSL")
    KSL("KSL"),
    @b(a = "KSR")
    KSR("KSR"),
    @b(a = "ST")
    ST("ST"),
    @b(a = "UT")
    UT("UT"),
    @b(a = "EN")
    EN("EN"),
    @b(a = "LV")
    LV("LV"),
    @b(a = "ER")
    ER("ER"),
    @b(a = "SIR")
    SIR("SIR"),
    @b(a = "LR")
    LR("LR"),
    @b(a = "EF")
    EF("EF"),
    @b(a = "LF")
    LF("LF"),
    @b(a = "CH")
    CH("CH"),
    @b(a = "CIF")
    CIF("CIF"),
    @b(a = "COF")
    COF("COF");
    private final String value;
    /**
     * Built from values() in the static block; each code must stay unique or lookups return the
     * later constant.
     */
    private static Map<String, HCIGisManoeuvre> constants = new HashMap<String, HCIGisManoeuvre>();

    static {
        for (HCIGisManoeuvre c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIGisManoeuvre(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Never returns null: unknown input, including null, raises IllegalArgumentException.
     */
    public static HCIGisManoeuvre fromValue(String value) {
        HCIGisManoeuvre constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
