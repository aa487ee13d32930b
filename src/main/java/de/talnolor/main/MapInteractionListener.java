package de.talnolor.main;

/**
 * Interface for objects that want to listen to map interaction events
 * 
 */
public interface MapInteractionListener {

    /**
     * Receives reset events
     */
    public void onReset();

    /**
     * Receives selection events while interacting
     * 
     * @param index
     *            index of the current selection
     */
    public void onSelect(int index);

    /**
     * Receives drag interaction start events from the map
     * 
     * @param startX
     *            position on screen at which drag started
     * @param startY
     *            position on screen at which drag started
     * @param direction
     *            direction of movement
     */
    public void onDragStart(int startX, int startY, float direction);

    /**
     * Receives drag interaction update events
     * 
     * @param dX
     *            horizontal drag delta
     * @param dY
     *            vertical drag delta
     * @param direction
     *            current direction of movement
     */
    public void onDragMove(int dX, int dY, float direction);

    /**
     * Receives drag interaction end events
     * 
     * @param endX
     *            position on screen at which drag ended
     * @param endY
     *            position on screen at which drag ended
     * @param direction
     *            current direction of movement
     */
    public void onDragEnd(int endX, int endY, float direction);
}
