/*
 * Maps HCI service error strings to constants. @SerializedName lets Gson turn a JSON string into
 * its constant and back, and the value field repeats the same string for toString and fromValue.
 * The first sixteen constants use plain words; the rest carry H-prefixed codes. Once the constants
 * exist, the static block fills a lookup map keyed by wire string, which fromValue uses to resolve
 * a string.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIServiceError {

    @SerializedName("OK")
    OK("OK"),
    @SerializedName("NULLPTR")
    NULLPTR("NULLPTR"),
    @SerializedName("MEMORY")
    MEMORY("MEMORY"),
    @SerializedName("METHOD")
    METHOD("METHOD"),
    @SerializedName("FAIL")
    FAIL("FAIL"),
    @SerializedName("UNDEF")
    UNDEF("UNDEF"),
    @SerializedName("NETWORK")
    NETWORK("NETWORK"),
    @SerializedName("PROBLEMS")
    PROBLEMS("PROBLEMS"),
    @SerializedName("LOCATION")
    LOCATION("LOCATION"),
    @SerializedName("ARRIVAL")
    ARRIVAL("ARRIVAL"),
    @SerializedName("DEPARTURE")
    DEPARTURE("DEPARTURE"),
    @SerializedName("DATE_TIME")
    DATE_TIME("DATE_TIME"),
    @SerializedName("TARIFF")
    TARIFF("TARIFF"),
    @SerializedName("P_BITFIELD")
    P_BITFIELD("P_BITFIELD"),
    @SerializedName("CONTEXT")
    CONTEXT("CONTEXT"),
    @SerializedName("PARAMETER")
    PARAMETER("PARAMETER"),
    /**
     * From here on the Java name puts an underscore after H while the wire string does not: H_9400
     * is written and read as "H9400". Use fromValue and toString, not valueOf and name, to convert
     * between the two.
     */
    @SerializedName("H9400")
    H_9400("H9400"),
    @SerializedName("H9380")
    H_9380("H9380"),
    @SerializedName("H9360")
    H_9360("H9360"),
    @SerializedName("H9320")
    H_9320("H9320"),
    @SerializedName("H9300")
    H_9300("H9300"),
    @SerializedName("H9280")
    H_9280("H9280"),
    @SerializedName("H9260")
    H_9260("H9260"),
    @SerializedName("H9250")
    H_9250("H9250"),
    @SerializedName("H9240")
    H_9240("H9240"),
    @SerializedName("H9230")
    H_9230("H9230"),
    @SerializedName("H9220")
    H_9220("H9220"),
    @SerializedName("H901")
    H_901("H901"),
    @SerializedName("H900")
    H_900("H900"),
    /**
     * Suffixed codes keep their inner underscore in the wire string: H_900_1 carries "H900_1".
     */
    @SerializedName("H900_1")
    H_900_1("H900_1"),
    @SerializedName("H900_2")
    H_900_2("H900_2"),
    @SerializedName("H895")
    H_895("H895"),
    @SerializedName("H892")
    H_892("H892"),
    @SerializedName("H891")
    H_891("H891"),
    @SerializedName("H890")
    H_890("H890"),
    @SerializedName("H890_1")
    H_890_1("H890_1"),
    @SerializedName("H890_2")
    H_890_2("H890_2"),
    @SerializedName("H889")
    H_889("H889"),
    @SerializedName("H888")
    H_888("H888"),
    @SerializedName("H887")
    H_887("H887"),
    @SerializedName("H886")
    H_886("H886"),
    @SerializedName("H500")
    H_500("H500"),
    @SerializedName("H480")
    H_480("H480"),
    @SerializedName("H481")
    H_481("H481"),
    @SerializedName("H482")
    H_482("H482"),
    @SerializedName("H460")
    H_460("H460"),
    @SerializedName("H455")
    H_455("H455"),
    @SerializedName("H410")
    H_410("H410"),
    @SerializedName("H390")
    H_390("H390"),
    /**
     * Its wire string keeps the underscore, so it is the only H-prefixed constant whose value
     * equals its name().
     */
    @SerializedName("H_UNKNOWN")
    H_UNKNOWN("H_UNKNOWN");
    private final String value;
    /**
     * Filled once by the static block below. It must be declared before that block, because enum
     * statics run in textual order after the constants are built.
     */
    private static Map<String, HCIServiceError> constants = new HashMap<String, HCIServiceError>();

    static {
        for (HCIServiceError c : values()) {
            constants.put(c.value, c);
        }
    }

    private HCIServiceError(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Needs an exact, case-sensitive match on the wire string; an unknown or null value throws
     * IllegalArgumentException with that value as its message.
     */
    public static HCIServiceError fromValue(String value) {
        HCIServiceError constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }
}
