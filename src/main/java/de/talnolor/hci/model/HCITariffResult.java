/*
 * Gson wrapper around a list of HCITariffFareSet. The list is empty when the JSON omits it, and
 * the getter hands out the live list.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCITariffResult {

    @Expose
    private List<HCITariffFareSet> fareSetL = new ArrayList<HCITariffFareSet>();

    public List<HCITariffFareSet> getFareSetL() {
        return fareSetL;
    }

    public void setFareSetL(List<HCITariffFareSet> value) {
        this.fareSetL = value;
    }

}
