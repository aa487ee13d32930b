/*
 * Lists the protocol version strings Gson may read or write, from "1.00" to "2.00". Since a Java
 * identifier cannot contain a dot, each constant's name differs from its JSON string.
 * @SerializedName and the value field both carry the dotted form.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIVersion {

    @SerializedName("1.00")
    _1_00("1.00"),
    @SerializedName("1.01")
    _1_01("1.01"),
    @SerializedName("1.02")
    _1_02("1.02"),
    @SerializedName("1.03")
    _1_03("1.03"),
    @SerializedName("1.04")
    _1_04("1.04"),
    @SerializedName("1.05")
    _1_05("1.05"),
    @SerializedName("1.06")
    _1_06("1.06"),
    @SerializedName("1.10")
    _1_10("1.10"),
    @SerializedName("1.50")
    _1_50("1.50"),
    @SerializedName("2.00")
    _2_00("2.00");
    private final String value;
    private static Map<String, HCIVersion> constants = new HashMap<String, HCIVersion>();

    static {
        for (HCIVersion c : values()) {
            constants.put(c.value, c);
        }
    }

    HCIVersion(String value) {
        this.value = value;
    }

    /**
     * Gives the dotted form, e.g. "1.10" for _1_10, whereas name() would give "_1_10".
     */
    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Matches the exact text, so "1.10" gives _1_10, while "1.1", "_1_10" or null throw
     * IllegalArgumentException.
     */
    public static HCIVersion fromValue(String value) {
        HCIVersion constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
