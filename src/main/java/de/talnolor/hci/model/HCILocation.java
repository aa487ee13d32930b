package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Gives non-null defaults to type (ALL) and state (F). The object and string fields have no
 * default and stay null when unset.
 */
public class HCILocation
{

    @Expose
    private String lid;
    @Expose
    private HCILocationType type = HCILocationType.ALL;
    @Expose
    private String name;
    @Expose
    private int icoX = -1;
    @Expose
    private String extId;
    @Expose
    private HCILocationState state = HCILocationState.F;
    @Expose
    private HCICoord crd;
    @Expose
    private int pCls = 0;
    @Expose
    private int wt = 0;
    @Expose
    private int dist = 0;

    /**
     * Gets the value of the lid property.
     * 
     */
    public String getLid()
    {
        return this.lid;
    }

    /**
     * Sets the value of the lid property.
     * 
     */
    public void setLid( String value )
    {
        this.lid = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public HCILocationType getType()
    {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType( HCILocationType value )
    {
        this.type = value;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     * 
     */
    public void setName( String value )
    {
        this.name = value;
    }

    /**
     * Gets the value of the icoX property.
     * 
     */
    public int getIcoX()
    {
        return this.icoX;
    }

    /**
     * Sets the value of the icoX property.
     * 
     */
    public void setIcoX( int value )
    {
        this.icoX = value;
    }

    /**
     * Gets the value of the extId property.
     * 
     */
    public String getExtId()
    {
        return this.extId;
    }

    /**
     * Sets the value of the extId property.
     * 
     */
    public void setExtId( String value )
    {
        this.extId = value;
    }

    /**
     * Gets the value of the state property.
     * 
     */
    public HCILocationState getState()
    {
        return this.state;
    }

    /**
     * Sets the value of the state property.
     * 
     */
    public void setState( HCILocationState value )
    {
        this.state = value;
    }

    /**
     * Gets the value of the crd property.
     * 
     */
    public HCICoord getCrd()
    {
        return this.crd;
    }

    /**
     * Sets the value of the crd property.
     * 
     */
    public void setCrd( HCICoord value )
    {
        this.crd = value;
    }

    /**
     * Gets the value of the pCls property.
     * 
     */
    public int getPCls()
    {
        return this.pCls;
    }

    /**
     * Sets the value of the pCls property.
     * 
     */
    public void setPCls( int value )
    {
        this.pCls = value;
    }

    /**
     * Gets the value of the wt property.
     * 
     */
    public int getWt()
    {
        return this.wt;
    }

    /**
     * Sets the value of the wt property.
     * 
     */
    public void setWt( int value )
    {
        this.wt = value;
    }

    /**
     * Gets the value of the dist property.
     * 
     */
    public int getDist()
    {
        return this.dist;
    }

    /**
     * Sets the value of the dist property.
     * 
     */
    public void setDist( int value )
    {
        this.dist = value;
    }

}
