/*
 * Defines five style codes for Gson, each constant mapped to the same JSON string by
 * @SerializedName. fromValue resolves a raw string through a static map that the static block
 * fills from values() once the enum class loads.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIStyleType {

    @SerializedName("U")
    U("U"),
    @SerializedName("N")
    N("N"),
    @SerializedName("B")
    B("B"),
    @SerializedName("I")
    I("I"),
    @SerializedName("BI")
    BI("BI");
    private final String value;
    private static Map<String, HCIStyleType> constants = new HashMap<String, HCIStyleType>();

    static {
        for (HCIStyleType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIStyleType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * The whole string is matched as one key, so "BI" yields BI rather than B or I. Unknown codes,
     * lowercase forms and null throw IllegalArgumentException carrying the input.
     */
    public static HCIStyleType fromValue(String value) {
        HCIStyleType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
