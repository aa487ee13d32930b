package de.talnolor.main;

/**
 * Listen to station select events.
 * 
 */
public interface StationSelectListener {

    /**
     * Called when a station is selected.
     * 
     * @param la        the selected station.
     * @param position  int position of the station.
     */
    public void onStationSelected(Location2 la, int position);

}
