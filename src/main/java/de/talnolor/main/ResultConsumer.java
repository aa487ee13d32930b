package de.talnolor.main;

/**
 * Gets the finished request, or a cancel notice.
 */
public interface ResultConsumer {

    void onRequestReady(ConnectionRequest request);
    void onRequestCanceled();

}
