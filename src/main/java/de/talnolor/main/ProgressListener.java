package de.talnolor.main;

/**
 * Interface for objects that want to listen to progress updates
 * 
 */
public interface ProgressListener {

    /**
     * Receives the current progress value of an operation.
     * 
     * @param value
     *            current progress
     */
    public void onProgress(int value);

}
