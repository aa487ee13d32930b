/*
 * Performs a request from input, headers, an internet flag and a language, with separate begin and
 * end hooks.
 */
package de.talnolor.main;

import java.util.Hashtable;

public interface RequestHandler {

    boolean request(String input, Hashtable header, boolean internet, String lang);
    void onBegin();
    void onEnd();

}
