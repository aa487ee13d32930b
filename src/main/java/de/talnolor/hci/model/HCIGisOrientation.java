/*
 * Nine string-coded constants: U plus the eight codes N, S, E, W, NE, SE, NW and SW. Gson names,
 * toString and fromValue all use that same code.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisOrientation {

    @SerializedName("U")
    U("U"),
    @SerializedName("N")
    N("N"),
    @SerializedName("S")
    S("S"),
    @SerializedName("E")
    E("E"),
    @SerializedName("W")
    W("W"),
    @SerializedName("NE")
    NE("NE"),
    @SerializedName("SE")
    SE("SE"),
    @SerializedName("NW")
    NW("NW"),
    @SerializedName("SW")
    SW("SW");
    private final String value;
    /**
     * Built once in the static block from values(), so it holds nine entries; nothing else in this
     * enum writes to it.
     */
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
     * An unknown code such as "NNE" throws IllegalArgumentException with that string as its
     * message rather than returning U.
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
