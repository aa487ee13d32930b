package de.talnolor.main;

/**
 * An interface used for notifying views of lifecycle events affecting this view.
 */
public interface ViewLifecycle {

    /**
     * This method is called when the data the view waits for has been loaded
     */
    public void onLoaded();

    /**
     * This method is called when loading that data failed
     */
    public void onFailed();

}
