/*
 * Enumerates twenty-eight manoeuvre codes, from NO to COF, with Gson names, toString and a code
 * lookup. For every constant the name, @SerializedName code and stored value are the same string,
 * so Gson output, toString, fromValue and valueOf all accept the same codes. HCIGisRouteSegment
 * uses NO as the default for its man field.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisManoeuvre {

    @SerializedName("NO")
    NO("NO"),
    @SerializedName("FR")
    FR("FR"),
    @SerializedName("TO")
    TO("TO"),
    @SerializedName("ON")
    ON("ON"),
    @SerializedName("LE")
    LE("LE"),
    @SerializedName("RI")
    RI("RI"),
    @SerializedName("KL")
    KL("KL"),
    @SerializedName("KR")
    KR("KR"),
    @SerializedName("HL")
    HL("HL"),
    @SerializedName("HR")
    HR("HR"),
    @SerializedName("KHL")
    KHL("KHL"),
    @SerializedName("KHR")
    KHR("KHR"),
    @SerializedName("SL")
    SL("SL"),
    @SerializedName("SR")
    SR("SR"),
    @SerializedName("KSL")
    KSL("KSL"),
    @SerializedName("KSR")
    KSR("KSR"),
    @SerializedName("ST")
    ST("ST"),
    @SerializedName("UT")
    UT("UT"),
    @SerializedName("EN")
    EN("EN"),
    @SerializedName("LV")
    LV("LV"),
    @SerializedName("ER")
    ER("ER"),
    @SerializedName("SIR")
    SIR("SIR"),
    @SerializedName("LR")
    LR("LR"),
    @SerializedName("EF")
    EF("EF"),
    @SerializedName("LF")
    LF("LF"),
    @SerializedName("CH")
    CH("CH"),
    @SerializedName("CIF")
    CIF("CIF"),
    @SerializedName("COF")
    COF("COF");
    private final String value;
    /**
     * Keyed by code. All twenty-eight codes are distinct, so each put in the static block adds a
     * new entry.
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
     * Returns the constant for an exact code, so "KHL" gives KHL. A prefix such as "KH", a
     * lowercase code, null or any unknown code throws IllegalArgumentException carrying that
     * value.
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
