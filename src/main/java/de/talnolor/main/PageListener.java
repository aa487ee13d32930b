package de.talnolor.main;

/**
 * Interface for objects that want to listen to page changes
 * 
 */
public interface PageListener {

    /**
     * Notifies about a page change.
     * 
     * @param index
     *            index of the new page
     */
    public void onPageChanged(int index);

}
