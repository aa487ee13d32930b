package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the kinds of connection section, serialized by Gson under their string values, with a
 * static table giving the reverse lookup in fromValue.
 */
public enum HCIConSectionType
{

    @SerializedName("HIDE")
    HIDE("HIDE"),
    @SerializedName("JNY")
    JNY("JNY"),
    @SerializedName("WALK")
    WALK("WALK"),
    @SerializedName("BIKE")
    BIKE("BIKE"),
    @SerializedName("KISS")
    KISS("KISS"),
    @SerializedName("PARK")
    PARK("PARK"),
    @SerializedName("TAXI")
    TAXI("TAXI");
    private final String value;
    /**
     * Built once during class initialization from values(), so every constant listed above is
     * found.
     */
    private static Map<String, HCIConSectionType> constants = new HashMap<String, HCIConSectionType>();

    static {
        for (HCIConSectionType c : HCIConSectionType.values()) {
            constants.put(c.value, c);
        }
    }

    private HCIConSectionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Unknown strings and null both throw IllegalArgumentException.
     */
    public static HCIConSectionType fromValue(String value) {
        HCIConSectionType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        }
        return constant;
    }

}
