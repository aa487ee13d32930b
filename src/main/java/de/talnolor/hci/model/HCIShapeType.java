/*
 * Lists the shape codes U, R and C as Gson enum constants, each carrying the exact string used in
 * JSON. A static map is filled from values() when the class initializes, and fromValue looks
 * strings up in it.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIShapeType {

    @SerializedName("U")
    U("U"),
    @SerializedName("R")
    R("R"),
    @SerializedName("C")
    C("C");
    private final String value;
    private static Map<String, HCIShapeType> constants = new HashMap<String, HCIShapeType>();

    static {
        for (HCIShapeType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIShapeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * The match is exact and case-sensitive: "R" gives R, while "r", an unknown code or null finds
     * no entry and throws IllegalArgumentException with the input as its message.
     */
    public static HCIShapeType fromValue(String value) {
        HCIShapeType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
