/*
 * Maps nine wire strings, of one, two or three letters, to enum constants. The serialized names
 * serve Gson, the map filled at class load serves fromValue, and toString returns the same
 * strings.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCILocationType
{

    @SerializedName("U")
    U( "U" ),

    @SerializedName("ALL")
    ALL( "ALL" ),

    @SerializedName("S")
    S( "S" ),

    @SerializedName("A")
    A( "A" ),

    @SerializedName("P")
    P( "P" ),

    @SerializedName("C")
    C( "C" ),

    @SerializedName("SA")
    SA( "SA" ),

    @SerializedName("SP")
    SP( "SP" ),

    @SerializedName("AP")
    AP( "AP" );

    private final String value;

    private static Map<String, HCILocationType> constants = new HashMap<String, HCILocationType>();

    static
    {
        for ( HCILocationType c : values() )
        {
            constants.put( c.value, c );
        }
    }

    private HCILocationType( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    public static HCILocationType fromValue( String value )
    {
        HCILocationType constant = constants.get( value );
        // Lookup is by whole string, so "SA" gives SA and is never split into S and A; any string
        // not listed throws.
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
