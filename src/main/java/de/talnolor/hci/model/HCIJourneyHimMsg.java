package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Holds a single index field, with -1 as the "not set" value.
 */
public class HCIJourneyHimMsg
{

    @Expose
    private int himX = -1;

    /**
     * Gets the value of the himX property.
     * 
     */
    public int getHimX()
    {
        return this.himX;
    }

    /**
     * Sets the value of the himX property.
     * 
     */
    public void setHimX( int value )
    {
        this.himX = value;
    }

}
