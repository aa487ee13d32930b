package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Four of the five fields use -1 as their "unset" value, but the two idx fields use 0. This means
 * 0 cannot tell "unset" apart from a real first position.
 */
public class HCIJourneyRemark
{

    @Expose
    private int remX = -1;
    @Expose
    private int fLocX = -1;
    @Expose
    private int tLocX = -1;
    @Expose
    private int fIdx = 0;
    @Expose
    private int tIdx = 0;

    /**
     * Gets the value of the remX property.
     * 
     */
    public int getRemX()
    {
        return this.remX;
    }

    /**
     * Sets the value of the remX property.
     * 
     */
    public void setRemX( int value )
    {
        this.remX = value;
    }

    /**
     * Gets the value of the fLocX property.
     * 
     */
    public int getFLocX()
    {
        return this.fLocX;
    }

    /**
     * Sets the value of the fLocX property.
     * 
     */
    public void setFLocX( int value )
    {
        this.fLocX = value;
    }

    /**
     * Gets the value of the tLocX property.
     * 
     */
    public int getTLocX()
    {
        return this.tLocX;
    }

    /**
     * Sets the value of the tLocX property.
     * 
     */
    public void setTLocX( int value )
    {
        this.tLocX = value;
    }

    /**
     * Gets the value of the fIdx property.
     * 
     */
    public int getFIdx()
    {
        return this.fIdx;
    }

    /**
     * Sets the value of the fIdx property.
     * 
     */
    public void setFIdx( int value )
    {
        this.fIdx = value;
    }

    /**
     * Gets the value of the tIdx property.
     * 
     */
    public int getTIdx()
    {
        return this.tIdx;
    }

    /**
     * Sets the value of the tIdx property.
     * 
     */
    public void setTIdx( int value )
    {
        this.tIdx = value;
    }

}
