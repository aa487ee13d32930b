/*
 * Lists the client ids accepted in HCI requests. Each constant serializes through Gson under its
 * own name, and fromValue finds a constant from that exact string.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIClientId
{

    @SerializedName("TALNOLOR")
    TALNOLOR("TALNOLOR"),
    @SerializedName("ARRIVA")
    ARRIVA("ARRIVA"),
    @SerializedName("DK")
    DK("DK"),
    @SerializedName("NOKIA")
    NOKIA("NOKIA"),
    @SerializedName("NRI")
    NRI("NRI"),
    @SerializedName("NSB")
    NSB("NSB"),
    @SerializedName("OEBB")
    OEBB("OEBB"),
    @SerializedName("RMV")
    RMV("RMV"),
    @SerializedName("SBB")
    SBB("SBB"),
    @SerializedName("SL")
    SL("SL"),
    @SerializedName("TRAFIKEN")
    TRAFIKEN("TRAFIKEN"),
    @SerializedName("VAO")
    VAO("VAO"),
    @SerializedName("VBB")
    VBB("VBB"),
    @SerializedName("VBN")
    VBN("VBN"),
    @SerializedName("ZVV")
    ZVV("ZVV");
    private final String value;
    /**
     * The static block fills this table once, mapping each constant's value to the constant.
     */
    private static Map<String, HCIClientId> constants = new HashMap<String, HCIClientId>();

    static {
        for (HCIClientId c : HCIClientId.values()) {
            constants.put(c.value, c);
        }
    }

    private HCIClientId(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * The lookup is exact and case-sensitive. Unknown strings and null both throw
     * IllegalArgumentException instead of returning null.
     */
    public static HCIClientId fromValue(String value) {
        HCIClientId constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        }
        return constant;
    }

}
