/*
 * Names the operation a service frame asks the HCI backend to run. Each constant carries its wire
 * string, which is used by @SerializedName for Gson, by toString, and as the key of the lookup map
 * that fromValue reads.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIServiceMethod {

    /**
     * Wire names are camel case while the constants are upper snake case: TRIP_SEARCH is sent as
     * "TripSearch".
     */
    @SerializedName("LocMatch")
    LOC_MATCH("LocMatch"),
    @SerializedName("LocGeoPos")
    LOC_GEO_POS("LocGeoPos"),
    @SerializedName("LocGeoReach")
    LOC_GEO_REACH("LocGeoReach"),
    @SerializedName("TripSearch")
    TRIP_SEARCH("TripSearch"),
    @SerializedName("Reconstruction")
    RECONSTRUCTION("Reconstruction"),
    @SerializedName("JourneyDetails")
    JOURNEY_DETAILS("JourneyDetails"),
    @SerializedName("StationBoard")
    STATION_BOARD("StationBoard"),
    @SerializedName("StationDetails")
    STATION_DETAILS("StationDetails"),
    @SerializedName("GisRoute")
    GIS_ROUTE("GisRoute");
    private final String value;
    private static Map<String, HCIServiceMethod> constants = new HashMap<String, HCIServiceMethod>();

    static {
        for (HCIServiceMethod c : values()) {
            constants.put(c.value, c);
        }
    }

    private HCIServiceMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Takes the wire form only: fromValue("TripSearch") returns TRIP_SEARCH, while
     * fromValue("TRIP_SEARCH") throws IllegalArgumentException.
     */
    public static HCIServiceMethod fromValue(String value) {
        HCIServiceMethod constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }
}
