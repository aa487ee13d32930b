/*
 * Lists the authentication types an HCI request can name. Gson reads and writes each constant
 * under its own name, and fromValue maps a string back to its constant through a static lookup
 * table.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIAuthType
{

    @SerializedName("OFF")
    OFF("OFF"),
    @SerializedName("CIP")
    CIP("CIP"),
    @SerializedName("AID")
    AID("AID"),
    @SerializedName("USER")
    USER("USER"),
    @SerializedName("HASH")
    HASH("HASH");
    private final String value;
    /**
     * Filled once when the enum class initializes, keyed by each constant's string value.
     */
    private static Map<String, HCIAuthType> constants = new HashMap<String, HCIAuthType>();

    static {
        for (HCIAuthType c : HCIAuthType.values()) {
            constants.put(c.value, c);
        }
    }

    private HCIAuthType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Throws IllegalArgumentException for any string not in the table, including null.
     */
    public static HCIAuthType fromValue(String value) {
        HCIAuthType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        }
        return constant;
    }

}
