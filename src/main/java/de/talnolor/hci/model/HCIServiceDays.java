package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * Parameters defining the runtime/period of the connection to be searched
 * 
 */
public class HCIServiceDays {

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the ("R"egular) connection. To set the
     * first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    @Expose
    private String sDaysR;
    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the ("I"rregular) connection. To set
     * the first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    @Expose
    private String sDaysI;
    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the "B"ase connection. To set the
     * first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    @Expose
    private String sDaysB;
    /**
     * -1 is the default for both location indices when the field is not set.
     */
    @Expose
    private int fLocX = -1;
    @Expose
    private int tLocX = -1;

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the ("R"egular) connection. To set the
     * first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    public String getSDaysR() {
        // The value is handed on as given; nothing here decodes or checks the bitfield.
        return sDaysR;
    }

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the ("R"egular) connection. To set the
     * first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    public void setSDaysR(String value) {
        this.sDaysR = value;
    }

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the ("I"rregular) connection. To set
     * the first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    public String getSDaysI() {
        return sDaysI;
    }

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the ("I"rregular) connection. To set
     * the first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    public void setSDaysI(String value) {
        this.sDaysI = value;
    }

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the "B"ase connection. To set the
     * first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    public String getSDaysB() {
        return sDaysB;
    }

    /**
     * Bitfield in a .NET-compatible base64 representation, where every bit
     * represents one day of operation of the "B"ase connection. To set the
     * first bit use a value of 'B' (or 0x01). Each bit of a byte following
     * represents the next consecutive day of the year.
     * 
     */
    public void setSDaysB(String value) {
        this.sDaysB = value;
    }

    public int getFLocX() {
        return fLocX;
    }

    public void setFLocX(int value) {
        this.fLocX = value;
    }

    public int getTLocX() {
        return tLocX;
    }

    public void setTLocX(int value) {
        this.tLocX = value;
    }

}
