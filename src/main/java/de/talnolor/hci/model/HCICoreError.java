/*
 * Lists the core error codes an HCI result reports, serialized by Gson under their string values.
 * Both handlers treat any value other than OK as a failed request.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCICoreError
{

    @SerializedName("OK")
    OK("OK"),
    @SerializedName("NULLPTR")
    NULLPTR("NULLPTR"),
    @SerializedName("MEMORY")
    MEMORY("MEMORY"),
    @SerializedName("PARSE")
    PARSE("PARSE"),
    @SerializedName("VERSION")
    VERSION("VERSION"),
    @SerializedName("AUTH")
    AUTH("AUTH"),
    @SerializedName("WRITE")
    WRITE("WRITE"),
    @SerializedName("ERROR")
    ERROR("ERROR");
    private final String value;
    /**
     * Filled by the static block from every constant, so fromValue can find each listed code.
     */
    private static Map<String, HCICoreError> constants = new HashMap<String, HCICoreError>();

    static {
        for (HCICoreError c : HCICoreError.values()) {
            constants.put(c.value, c);
        }
    }

    private HCICoreError(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Throws IllegalArgumentException for unknown strings or null instead of returning a default
     * code.
     */
    public static HCICoreError fromValue(String value) {
        HCICoreError constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        }
        return constant;
    }

}
