package de.talnolor.hci.model;

/**
 * A colour of an icon or message; the app reads none of its values.
 */
public class HCIColor {

}
