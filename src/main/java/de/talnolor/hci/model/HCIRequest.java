/*
 * The top-level envelope of an HCI request, built for Gson to serialize: the backend version, the
 * language, auth, client data, a formatted flag, and a list of service frames, each holding one
 * method call. Gson writes only the @Expose fields, and only when it is built to honour that
 * annotation. A caller makes the envelope with either constructor and then adds frames through
 * getSvcReqL.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class HCIRequest {

    @Expose
    private String id;
    @Expose
    private HCIVersion ver;
    @Expose
    private String lang;
    @Expose
    private HCIAuth auth;
    @Expose
    private HCIClient client;
    @Expose
    private boolean formatted;
    /**
     * Starts as an empty mutable list, so frames can be added without a setter; setSvcReqL
     * replaces it and may set it to null.
     */
    @Expose
    private List<HCIServiceRequestFrame> svcReqL = new ArrayList<>();

    /**
     * ver, auth, client and id stay null until they are set.
     */
    public HCIRequest(){
        lang = "deu";
        formatted = false;
    }

    /**
     * Initializes a minimal request
     * @param version of HCI backend
     * @param lang a ISO3 code from languages (eg. "deu")
     */
    public HCIRequest(HCIVersion version, String lang, HCIAuth auth, HCIClient client){
        // Unlike the no-argument constructor, nothing here defaults lang to "deu", so a null
        // argument leaves it null; formatted keeps Java's default false and id stays null.
        this.ver = version;
        this.lang = lang;
        this.auth = auth;
        this.client = client;
    }

    public HCIVersion getVer() {
        return ver;
    }

    public void setVer(HCIVersion value) {
        this.ver = value;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String value) {
        this.lang = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public HCIAuth getAuth() {
        return auth;
    }

    public void setAuth(HCIAuth value) {
        this.auth = value;
    }

    public HCIClient getClient() {
        return client;
    }

    public void setClient(HCIClient value) {
        this.client = value;
    }

    public boolean isFormatted() {
        return formatted;
    }

    public void setFormatted(boolean value) {
        this.formatted = value;
    }

    /**
     * Returns the live list rather than a copy, so additions change what this request serializes.
     */
    public List<HCIServiceRequestFrame> getSvcReqL() {
        return svcReqL;
    }

    public void setSvcReqL(List<HCIServiceRequestFrame> value) {
        this.svcReqL = value;
    }

}
