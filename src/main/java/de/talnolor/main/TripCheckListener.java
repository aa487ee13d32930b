package de.talnolor.main;

/**
 * Listen to trip checkboxes
 */
public interface TripCheckListener {

    /**
     * Allows implementations to respond to the trip checkbox.
     * 
     * @param trip
     *            the trip whose checkbox changed
     * @param checked
     *            whether the checkbox is now checked
     */
    public void onTripChecked(TalnolorDateTime trip, boolean checked);

}
