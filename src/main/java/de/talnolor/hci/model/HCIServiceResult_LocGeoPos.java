/*
 * Carries a list of locations for Gson; the list starts empty and the getter hands out that same
 * list.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_LocGeoPos extends HCIServiceResult {
    @Expose private List<HCILocation> locL = new ArrayList<HCILocation>();

    public List<HCILocation> getLocL() {
        return locL;
    }

    public void setLocL(List<HCILocation> locL) {
        this.locL = locL;
    }
}
