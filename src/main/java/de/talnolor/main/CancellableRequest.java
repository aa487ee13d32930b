package de.talnolor.main;

import de.talnolor.framework.HttpRequestTask;

/**
 * This interface is used in TALNOLOR requests for UI-related actions allowing
 * user interaction during requests.
 * 
 */
public interface CancellableRequest {
    /**
     * Updates the UI element (label...) to display the current state.
     * 
     * @param text
     *            new state
     */
    public void setStatusText(String text);


    /**
     * True once the user has cancelled the request.
     */
    public boolean isCancelled();


    /**
     * The connection that carries this request.
     */
    public HttpRequestTask getConnection();


}
