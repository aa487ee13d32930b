package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIRemarkType {

    @SerializedName("U")
    U("U"),
    /**
     * An association group represents information assigned to another
     * structured field in the journey details. Elements of the 'remL' array may
     * be associated with any text or icon element of this journey if they share
     * an association. Any remark may contain references to other
     * residualRemarks via the 'resRefL' array, which is itself associated with
     * all associated elements.
     * 
     */
    @SerializedName("A")
    A("A"),
    /**
     * remark that relates to a trip leg
     * 
     */
    @SerializedName("I")
    I("I"),
    /**
     * Ambiguous remark that may relate to any section of a journey leg and
     * therefore implies a certain "release guarantee". Semantically, these
     * remarks are interpreted as "remarks that do not really impede a journey".
     * 
     */
    @SerializedName("R")
    R("R"),
    /**
     * Relates to entire (part of a) trip or to all trips
     * 
     */
    @SerializedName("H")
    H("H");
    private final String value;
    /**
     * Filled once in the static block from values(), keyed by wire string; lookups are case
     * sensitive, so "u" does not match U.
     */
    private static Map<String, HCIRemarkType> constants = new HashMap<String, HCIRemarkType>();

    static {
        for (HCIRemarkType c : values()) {
            constants.put(c.value, c);
        }
    }

    private HCIRemarkType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Reverse of toString. An unknown, differently cased or null string throws
     * IllegalArgumentException carrying that string rather than returning null.
     */
    public static HCIRemarkType fromValue(String value) {
        HCIRemarkType constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
