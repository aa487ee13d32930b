package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups a list of locations under one field and one match state.
 */
public class HCILocationMatch
{

    @Expose
    private HCILocationField field;
    @Expose
    private HCILocationMatchState state = HCILocationMatchState.U;
    @Expose
    private List<HCILocation> locL = new ArrayList<HCILocation>();

    /**
     * Gets the value of the field property.
     * 
     */
    public HCILocationField getField()
    {
        return this.field;
    }

    /**
     * Sets the value of the field property.
     * 
     */
    public void setField( HCILocationField value )
    {
        this.field = value;
    }

    /**
     * Gets the value of the state property.
     * 
     */
    public HCILocationMatchState getState()
    {
        return this.state;
    }

    /**
     * Sets the value of the state property.
     * 
     */
    public void setState( HCILocationMatchState value )
    {
        this.state = value;
    }

    /**
     * Gets the value of the locL property. This is a reference to a live list.
     * 
     */
    public List<HCILocation> getLocL()
    {
        return locL;
    }

    /**
     * Sets the value of the locL property. This is a reference to a live list.
     * 
     */
    public void setLocL( List<HCILocation> locL )
    {
        this.locL = locL;
    }

}
