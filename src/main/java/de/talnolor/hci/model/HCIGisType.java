/*
 * Seven string-coded constants, U, F, B, P, K, T and TE; HCIGisProfile uses this enum for its type
 * field and defaults it to U.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIGisType {

    @SerializedName("U")
    U("U"),
    @SerializedName("F")
    F("F"),
    @SerializedName("B")
    B("B"),
    @SerializedName("P")
    P("P"),
    @SerializedName("K")
    K("K"),
    @SerializedName("T")
    T("T"),
    @SerializedName("TE")
    TE("TE");
    private final String value;
    /**
     * Filled once from values() in the static block; "TE" is its own key, so a lookup of "T"
     * returns T and not TE.
     */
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
     * Returns the constant for an exact code. Null or an unknown code such as lowercase "t" throws
     * IllegalArgumentException with that value as its message.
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
