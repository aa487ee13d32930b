package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import de.talnolor.main.DirectRequestData;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts an HCI response to the DirectRequestData error and session contract; values that HCI
 * lacks are filled with fixed answers.
 */
public class HCIResult
        implements DirectRequestData {

    @Expose
    private String id;
    @Expose
    private HCIVersion ver;
    @Expose
    private String lang;
    /**
     * Defaults to OK, so a response without an err field is handled as a successful core call.
     */
    @Expose
    private HCICoreError err = HCICoreError.OK;
    @Expose
    private List<HCIServiceResultFrame> svcResL = new ArrayList<>();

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

    public HCICoreError getErr() {
        return err;
    }

    public void setErr(HCICoreError value) {
        this.err = value;
    }

    public List<HCIServiceResultFrame> getSvcResL() {
        return svcResL;
    }

    public void setSvcResL(List<HCIServiceResultFrame> value) {
        this.svcResL = value;
    }

    /**
     * Maps the core error to a general request error code. On OK with a first service frame that
     * reports a service error, the result is 101; with no such error it stays 30, the same as the
     * unmatched default.
     */
    @Override
    public int getDirectRequestErrorCode() {
        int lErrorCode = 30; // ERROR_UNKNOWN = 30;
        switch (getErr()) {
        case OK:
            // Only the first result frame is checked. An empty list skips the check.
            if ((this.svcResL != null) && !this.svcResL.isEmpty() && (this.svcResL.get(0) != null)) {
                int lTalnolorError = parseServiceError(this.svcResL.get(0).getErr());
                if (lTalnolorError == 0) {
                    lErrorCode = 30; // ERROR_UNKNOWN = 30;
                } else {
                    lErrorCode = 101; // ERROR_SERVICE = 101;
                }
            }
            break;
        case AUTH:
            lErrorCode = 110; // ERROR_AUTHORIZATION = 110;
            break;
        case ERROR:
            lErrorCode = 100; // ERROR_HTTP = 100;
            break;
        case MEMORY:
            lErrorCode = 100; // ERROR_HTTP = 100;
            break;
        case NULLPTR:
            lErrorCode = 100; // ERROR_HTTP = 100;
            break;
        case PARSE:
            lErrorCode = 108; // ERROR_XML_PARSE = 108;
            break;
        case VERSION:
            lErrorCode = 104; // ERROR_VERSION = 104;
            break;
        case WRITE:
            lErrorCode = 102; // ERROR_OUTPUT = 102; 
            break;
        default:
            break;
        }
        return lErrorCode;
    }

    /**
     * Gives the detailed error number. On OK it is the first frame's mapped service error, and 0
     * means none; ERROR, NULLPTR and VERSION also give 0.
     */
    @Override
    public int getDirectRequestTalnolorError() {
        int lResult = 0;
        switch (getErr()) {
        case OK:
            if ((this.svcResL != null) && !this.svcResL.isEmpty() && (this.svcResL.get(0) != null)) {
                lResult = parseServiceError(this.svcResL.get(0).getErr());
            }
            break;
        case AUTH:
            lResult = 2; // ERROR_PASSWORD = 2;
            break;
        case ERROR:
            break;
        case MEMORY:
            lResult = 1; // ERROR_MEMORY = 1;
            break;
        case NULLPTR:
            break;
        case VERSION:
            break;
        case WRITE:
            lResult = 18; // ERROR_OUTPUT = 18;
            break;
        case PARSE:
            // PARSE returns 108 here, the same number getDirectRequestErrorCode uses.
            lResult = 108; //ERROR_XML_PARSE = 108;
            break;
        default:
            lResult = 30; // ERROR_UNKNOWN = 30;
            break;
        }
        return lResult;
    }

    /**
     * Converts HCIServiceError to talnolor error code.
     * @param errorCode may be null
     * @return error code (0 means: no error)
     */
    private int parseServiceError(HCIServiceError errorCode) {
        if (errorCode == null) {
            return 0;
        }
        int talnolorError = 0;
        switch (errorCode) {
        case ARRIVAL:
            talnolorError = 9300; // ERROR_DESTINATION_LOCATION_UNKNOWN
            break;
        case CONTEXT:
            talnolorError = 208; // PARAMETER_MISSING
            break;
        case DATE_TIME:
            talnolorError = 9360; // ERROR_INVALID_DATE = 9360;   
            break;
        case DEPARTURE:
            talnolorError = 9260; // ERROR_ORIGIN_LOCATION_UNKNOWN = 9260;
            break;
        case OK:
            break;
        case PARAMETER:
            talnolorError = 206; // PARAMETER_ILLEGAL_DURATION
            break;
        case MEMORY:
            talnolorError = 205; // MEMORY_SPACE
            break;
        case FAIL:
        case LOCATION:
        case METHOD:
        case NETWORK:
        case NULLPTR:
        case P_BITFIELD:
        case PROBLEMS:
        case TARIFF:
        case UNDEF:
            talnolorError = 9240; // no_jny
            break;
        default:
            // Reads the error from the first result frame instead of the errorCode argument; both
            // are the same value only when the caller passed that frame's error.
            String lTalnolorErrorCode = this.svcResL.get(0).getErr().toString();
            if (lTalnolorErrorCode.startsWith("H")) {
                 // e.g. "H9260"
                String lCodePart = lTalnolorErrorCode.substring(1); // e.g. "9260"
                // Underscores are removed before parsing, so H890_1 yields 8901 and cannot be told
                // apart from a code that really is 8901.
                lCodePart = lCodePart.replace("_", ""); // replace _ from H900_2
                try {
                    talnolorError = Integer.parseInt(lCodePart); // crop "H" part of errorCode
                } catch (Exception e) {
                    talnolorError = 999; // Something not known
                }
            } else {
                talnolorError = 999; // Something not known
            }
            break;
        }
        return talnolorError;
    }

    @Override
    public String getDirectRequestSessionIdent() {
        // HCI does not work with sessions, therefore this always returns NULL
        return null;
    }

    @Override
    public int getDirectRequestSessionSeqNr() {
        // HCI does not work with sessions, therefore this always returns 0
        return 0;
    }

    /**
     * Returns a fixed "---" so callers always get a non-null value.
     */
    @Override
    public String getDirectRequestLoadBalance() {
        // HCI does not work with Balancing, therefore this always returns "---"
        return "---";
    }

    @Override
    public Hashtable getGeneralNamedValues() {
        // HCI does no use this
        return null;
    }

    public boolean hasFoundHimMessages() {
        // HCI does no use this
        return false;
    }

    public String getHimMsgLeadText(int pIndex) {
        // HCI does no use this
        return null;
    }

    public String getHimMsgHeadText(int pIndex) {
        // HCI does no use this
        return null;
    }

    /**
     * Returns an empty enumeration rather than null, so callers can iterate without checking for
     * null.
     */
    public Enumeration getPrimaryHimMessages() {
        // HCI does no use this
        return new Hashtable().elements();
    }

    @Override
    public byte[] getData() {
        return null; // default
    }
}
