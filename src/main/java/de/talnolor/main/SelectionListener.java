package de.talnolor.main;

/**
 * Receives a chosen text with its code, then a completion signal.
 */
public interface SelectionListener {

    void onSelection(String result, String code);

    void onSelectionDone();

}
