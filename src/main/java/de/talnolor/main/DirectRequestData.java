/*
 * Read-only view of a direct-request response: payload bytes, general key/value pairs, and
 * session, error and load-balance fields.
 */
package de.talnolor.main;

import java.util.Hashtable;

public interface DirectRequestData {

    public byte[] getData();

    public Hashtable getGeneralNamedValues();

    public int getDirectRequestSessionSeqNr();

    public String getDirectRequestSessionIdent();

    public int getDirectRequestErrorCode();

    public String getDirectRequestLoadBalance();

    public int getDirectRequestTalnolorError();
}
