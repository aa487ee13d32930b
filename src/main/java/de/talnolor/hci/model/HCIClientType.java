/*
 * Lists the client types an HCI request can carry, serialized by Gson under their string values,
 * with fromValue giving the reverse lookup.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIClientType
{

    /**
     * This constant stands for the empty string, so an empty JSON value maps to a constant instead
     * of null.
     */
    @SerializedName("")
    __EMPTY__(""),
    @SerializedName("WEB")
    WEB("WEB"),
    @SerializedName("AND")
    AND("AND"),
    @SerializedName("IPH")
    IPH("IPH"),
    @SerializedName("IPA")
    IPA("IPA"),
    @SerializedName("WPH")
    WPH("WPH"),
    @SerializedName("BB")
    BB("BB"),
    @SerializedName("API")
    API("API"),
    @SerializedName("HIM")
    HIM("HIM");
    private final String value;
    private static Map<String, HCIClientType> constants = new HashMap<String, HCIClientType>();

    static {
        for (HCIClientType c : HCIClientType.values()) {
            constants.put(c.value, c);
        }
    }

    private HCIClientType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * fromValue("") returns __EMPTY__, while null or any unlisted string throws
     * IllegalArgumentException.
     */
    public static HCIClientType fromValue(String value) {
        HCIClientType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        }
        return constant;
    }

}
