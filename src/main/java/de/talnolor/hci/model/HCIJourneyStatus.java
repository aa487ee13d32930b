/*
 * Holds four one-letter wire codes as constants. Gson reads and writes them through the serialized
 * names, and fromValue does the same lookup by hand through a map filled at class load.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIJourneyStatus
{

    @SerializedName("P")
    P( "P" ),

    @SerializedName("R")
    R( "R" ),

    @SerializedName("A")
    A( "A" ),

    @SerializedName("S")
    S( "S" );

    private final String value;

    private static Map<String, HCIJourneyStatus> constants = new HashMap<String, HCIJourneyStatus>();

    static
    {
        for ( HCIJourneyStatus c : values() )
        {
            // Each string is distinct, so the map ends with four entries; a repeated string would
            // make fromValue return only the later constant.
            constants.put( c.value, c );
        }
    }

    private HCIJourneyStatus( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    public static HCIJourneyStatus fromValue( String value )
    {
        HCIJourneyStatus constant = constants.get( value );
        if ( constant == null )
        {
            throw new IllegalArgumentException( value );
        }
        else
        {
            return constant;
        }
    }

}
