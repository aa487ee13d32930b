/*
 * Hands a single string value to whoever implements it.
 */
package de.talnolor.android.livemap;

public interface StringCallback {
    public void onValue(String text);
}
