package de.talnolor.main;

public interface TripModel {
    public TalnolorDateTime getCurrentTrip();


    public JourneySections getElementAt(int index);


    boolean addTrip(TalnolorDateTime dateTime);


    int getCount();


    TalnolorDateTime getPreviousTrip();


    ConnectionRequest getRoute();


    TalnolorDateTime getNextTrip();


    /**
     * The binary data behind the trips of this model.
     */
    DirectRequestData getData();


    /**
     * Sets the time the result is anchored at; it becomes the start time if it lies before the
     * earliest result.
     */
    void setAnchorTime(TalnolorDateTime anchorTime);
}
