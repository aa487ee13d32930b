/*
 * Defines the two station board codes DEP and ARR for Gson, with @SerializedName fixing the JSON
 * string of each constant. fromValue converts a raw string back to its constant through a static
 * map built from values() when the enum class initializes.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIStationBoardType {

    @SerializedName("DEP")
    DEP("DEP"),
    @SerializedName("ARR")
    ARR("ARR");
    private final String value;
    private static Map<String, HCIStationBoardType> constants = new HashMap<String, HCIStationBoardType>();

    static {
        for (HCIStationBoardType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIStationBoardType(String value) {
        this.value = value;
    }

    /**
     * Returns the wire code, which for these constants equals name().
     */
    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Any string other than exactly "DEP" or "ARR", null included, throws IllegalArgumentException
     * carrying that string.
     */
    public static HCIStationBoardType fromValue(String value) {
        HCIStationBoardType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
