package de.talnolor.hci.model;

/**
 * Base of every service request; a frame's req is written by its runtime class, so this holds no fields.
 */
public class HCIServiceRequest {

}
