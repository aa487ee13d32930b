package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A location match request.
 * The result is a HCIServiceResult_LocMatch instance.
 */
public class HCIServiceRequest_LocMatch extends HCIServiceRequest {

    /**
     * Starts null until setInput is called.
     */
    @Expose private HCILocationInput input;

    public HCILocationInput getInput() {
        return input;
    }

    public void setInput(HCILocationInput input) {
        this.input = input;
    }
    
}
