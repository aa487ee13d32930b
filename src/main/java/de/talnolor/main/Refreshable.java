package de.talnolor.main;

/**
 * An interface for classes that want to be refreshed.
 * 
 */
public interface Refreshable {

    /**
     * Reloads the view
     */
    public void onRefresh();


    /**
     * Informs about a resize event
     * 
     * @param width new width
     * @param height new height
     */
    void onResize(int width, int height);

}
