package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A product (line) of common.prodL; journeys refer to it by prodX. icoX is -1 without an icon.
 */
public class HCIProduct {

    @Expose
    private String name;
    @Expose
    private int cls;
    /**
     * Gson keeps this -1 when icoX is missing, since the class has a no-argument constructor.
     */
    @Expose
    private int icoX = -1;

    public String getName() {
        return name;
    }

    public int getCls() {
        return cls;
    }

    public int getIcoX() {
        return icoX;
    }

}
