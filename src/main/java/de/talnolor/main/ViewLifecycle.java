package de.talnolor.main;

/**
 * An interface used for notifying views of lifecycle events affecting this view.
 */
public interface ViewLifecycle {

    /**
     * This method is called when the view becomes visible
     */
    public void onShow();

    /**
     * This method is called when the view is no longer visible
     */
    public void onHide();

}
