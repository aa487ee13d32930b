package de.talnolor.main;

/**
 * Interface for objects that want to listen to value updates
 * 
 */
public interface ValueListener {

    /**
     * Notifies about a change of the associated current value
     * 
     * @param value
     *            the new value
     */
    public void onValueChanged(int value);

}
