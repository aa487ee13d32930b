package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Fields come in pairs: those starting with "a" belong to arrival and those starting with "d" to
 * departure. Within a pair, the S and R suffixes are separate values, and each has its own getter
 * and setter.
 */
public class HCIJourneyStop
{

    @Expose
    private int locX = -1;
    @Expose
    private int idx = 0;
    @Expose
    private int aProdX = -1;
    @Expose
    private String aPlatfS;
    @Expose
    private String aPlatfR;
    @Expose
    private boolean aOutS = false;
    @Expose
    private boolean aOutR = false;
    @Expose
    private boolean aCaS = false;
    @Expose
    private String aTimeS;
    @Expose
    private String aTimeR;
    @Expose
    private int dProdX = -1;
    @Expose
    private String dPlatfS;
    @Expose
    private String dPlatfR;
    @Expose
    private boolean dInS = false;
    @Expose
    private boolean dInR = false;
    @Expose
    private boolean dCaS = false;
    @Expose
    private String dTimeS;
    @Expose
    private String dTimeR;
    @Expose
    private boolean isAdd = false;
    @Expose
    private boolean isCncl = false;

    /**
     * Gets the value of the locX property.
     * 
     */
    public int getLocX()
    {
        return this.locX;
    }

    /**
     * Sets the value of the locX property.
     * 
     */
    public void setLocX( int value )
    {
        this.locX = value;
    }

    /**
     * Gets the value of the idx property.
     * 
     */
    public int getIdx()
    {
        return this.idx;
    }

    /**
     * Sets the value of the idx property.
     * 
     */
    public void setIdx( int value )
    {
        this.idx = value;
    }

    /**
     * Gets the value of the aProdX property.
     * 
     */
    public int getAProdX()
    {
        return this.aProdX;
    }

    /**
     * Sets the value of the aProdX property.
     * 
     */
    public void setAProdX( int value )
    {
        this.aProdX = value;
    }

    /**
     * Gets the value of the aPlatfS property.
     * 
     */
    public String getAPlatfS()
    {
        return this.aPlatfS;
    }

    /**
     * Sets the value of the aPlatfS property.
     * 
     */
    public void setAPlatfS( String value )
    {
        this.aPlatfS = value;
    }

    /**
     * Gets the value of the aPlatfR property.
     * 
     */
    public String getAPlatfR()
    {
        return this.aPlatfR;
    }

    /**
     * Sets the value of the aPlatfR property.
     * 
     */
    public void setAPlatfR( String value )
    {
        this.aPlatfR = value;
    }

    /**
     * Gets the value of the aOutS property.
     * 
     */
    public boolean isAOutS()
    {
        return this.aOutS;
    }

    /**
     * Sets the value of the aOutS property.
     * 
     */
    public void setAOutS( boolean value )
    {
        this.aOutS = value;
    }

    /**
     * Gets the value of the aOutR property.
     * 
     */
    public boolean isAOutR()
    {
        return this.aOutR;
    }

    /**
     * Sets the value of the aOutR property.
     * 
     */
    public void setAOutR( boolean value )
    {
        this.aOutR = value;
    }

    /**
     * Gets the value of the aCaS property.
     * 
     */
    public boolean isACaS()
    {
        return this.aCaS;
    }

    /**
     * Sets the value of the aCaS property.
     * 
     */
    public void setACaS( boolean value )
    {
        this.aCaS = value;
    }

    /**
     * Gets the value of the aTimeS property.
     * 
     */
    public String getATimeS()
    {
        return this.aTimeS;
    }

    /**
     * Sets the value of the aTimeS property.
     * 
     */
    public void setATimeS( String value )
    {
        this.aTimeS = value;
    }

    /**
     * Gets the value of the aTimeR property.
     * 
     */
    public String getATimeR()
    {
        return this.aTimeR;
    }

    /**
     * Sets the value of the aTimeR property.
     * 
     */
    public void setATimeR( String value )
    {
        this.aTimeR = value;
    }

    /**
     * Gets the value of the dProdX property.
     * 
     */
    public int getDProdX()
    {
        return this.dProdX;
    }

    /**
     * Sets the value of the dProdX property.
     * 
     */
    public void setDProdX( int value )
    {
        this.dProdX = value;
    }

    /**
     * Gets the value of the dPlatfS property.
     * 
     */
    public String getDPlatfS()
    {
        return this.dPlatfS;
    }

    /**
     * Sets the value of the dPlatfS property.
     * 
     */
    public void setDPlatfS( String value )
    {
        this.dPlatfS = value;
    }

    /**
     * Gets the value of the dPlatfR property.
     * 
     */
    public String getDPlatfR()
    {
        return this.dPlatfR;
    }

    /**
     * Sets the value of the dPlatfR property.
     * 
     */
    public void setDPlatfR( String value )
    {
        this.dPlatfR = value;
    }

    /**
     * Gets the value of the dInS property.
     * 
     */
    public boolean isDInS()
    {
        return this.dInS;
    }

    /**
     * Sets the value of the dInS property.
     * 
     */
    public void setDInS( boolean value )
    {
        this.dInS = value;
    }

    /**
     * Gets the value of the dInR property.
     * 
     */
    public boolean isDInR()
    {
        return this.dInR;
    }

    /**
     * Sets the value of the dInR property.
     * 
     */
    public void setDInR( boolean value )
    {
        this.dInR = value;
    }

    /**
     * Gets the value of the dCaS property.
     * 
     */
    public boolean isDCaS()
    {
        return this.dCaS;
    }

    /**
     * Sets the value of the dCaS property.
     * 
     */
    public void setDCaS( boolean value )
    {
        this.dCaS = value;
    }

    /**
     * Gets the value of the dTimeS property.
     * 
     */
    public String getDTimeS()
    {
        return this.dTimeS;
    }

    /**
     * Sets the value of the dTimeS property.
     * 
     */
    public void setDTimeS( String value )
    {
        this.dTimeS = value;
    }

    /**
     * Gets the value of the dTimeR property.
     * 
     */
    public String getDTimeR()
    {
        return this.dTimeR;
    }

    /**
     * Sets the value of the dTimeR property.
     * 
     */
    public void setDTimeR( String value )
    {
        this.dTimeR = value;
    }

    /**
     * Gets the value of the isAdd property.
     * 
     */
    public boolean isIsAdd()
    {
        return this.isAdd;
    }

    /**
     * Sets the value of the isAdd property.
     * 
     */
    public void setIsAdd( boolean value )
    {
        this.isAdd = value;
    }

    /**
     * Gets the value of the isCncl property.
     * 
     */
    public boolean isIsCncl()
    {
        return this.isCncl;
    }

    /**
     * Sets the value of the isCncl property.
     * 
     */
    public void setIsCncl( boolean value )
    {
        this.isCncl = value;
    }

}
