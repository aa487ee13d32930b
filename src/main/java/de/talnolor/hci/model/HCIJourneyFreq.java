package de.talnolor.hci.model;

/**
 * The frequency of a journey; the app reads none of its values.
 */
public class HCIJourneyFreq {

}
