/*
 * Receives a finished ConnectionRequest through onResult and a confirmation through onConfirm.
 */
package de.talnolor.main;

public interface ResultConsumer {

    void onResult(ConnectionRequest request);
    void onConfirm();

}
