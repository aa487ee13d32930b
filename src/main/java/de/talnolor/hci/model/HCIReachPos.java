package de.talnolor.hci.model;

/**
 * A position reached by a LocGeoReach search; the app reads none of its values.
 */
public class HCIReachPos {

}
