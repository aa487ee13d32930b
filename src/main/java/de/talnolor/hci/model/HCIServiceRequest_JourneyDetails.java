package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * A journey details request for the jid of a journey.
 * The result is a HCIServiceResult_JourneyDetails instance.
 */
public class HCIServiceRequest_JourneyDetails extends HCIServiceRequest {

    /**
     * Stays null, and out of the request, until setJid runs.
     */
    @Expose private String jid;

    public void setJid(String jid) {
        this.jid = jid;
    }

}
