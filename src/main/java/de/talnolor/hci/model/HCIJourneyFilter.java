package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A journey filter, e.g. type PROD, mode BIT and the product bits as value.
 */
public class HCIJourneyFilter {

    @Expose
    private HCIJourneyFilterType type;
    @Expose
    private HCIJourneyFilterMode mode;
    /**
     * A String even for product bits; the caller turns the number into text.
     */
    @Expose
    private String value;

    public void setType(HCIJourneyFilterType value) {
        this.type = value;
    }

    public void setMode(HCIJourneyFilterMode value) {
        this.mode = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
