package de.talnolor.android;

/**
 * Marks fragments that host pages of their own.
 */
public interface FragmentCallback {
}
