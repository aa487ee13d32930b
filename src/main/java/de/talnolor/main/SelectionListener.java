package de.talnolor.main;

/**
 * Receives the photo taken by PhotoCapture (base64 JPEG picture and thumbnail), or its failure.
 */
public interface SelectionListener {

    void onCaptureResult(String result, String code);

    void onCaptureError();

}
