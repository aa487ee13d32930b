package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of fares of a tariff result, with its name and description.
 */
public class HCITariffFareSet {

    @Expose
    private String name;
    @Expose
    private String desc;
    /**
     * Starts empty, so a result without fareL gives an empty list rather than null.
     */
    @Expose
    private List<HCITariffFare> fareL = new ArrayList<HCITariffFare>();

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public List<HCITariffFare> getFareL() {
        return fareL;
    }

}
