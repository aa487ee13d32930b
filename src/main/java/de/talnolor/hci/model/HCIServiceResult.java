package de.talnolor.hci.model;

/**
 * Base of every service result; ServiceResultFrameAdapter picks HCIServiceResult_ plus the frame's meth.
 */
public class HCIServiceResult {

}
