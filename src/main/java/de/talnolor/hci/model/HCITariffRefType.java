/*
 * Lists the tariff reference types FS, F and T for Gson, each constant mapped to its JSON string.
 * fromValue resolves a raw string through a static map filled from values() when the enum
 * initializes.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCITariffRefType {

    @SerializedName("FS")
    FS("FS"),
    @SerializedName("F")
    F("F"),
    @SerializedName("T")
    T("T");
    private final String value;
    private static Map<String, HCITariffRefType> constants = new HashMap<String, HCITariffRefType>();

    static {
        for (HCITariffRefType c : values()) {
            constants.put(c.value, c);
        }
    }

    HCITariffRefType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * The lookup needs the whole string: "FS" gives FS and "F" gives F. Any other value, null
     * included, throws IllegalArgumentException with that value as its message.
     */
    public static HCITariffRefType fromValue(String value) {
        HCITariffRefType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
