/*
 * Parses and prints a two-valued wire field. Gson maps the letters through the serialized names,
 * and fromValue does the same from a plain string, throwing for anything else.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCILocationState
{

    @SerializedName("F")
    F( "F" ),

    @SerializedName("M")
    M( "M" );

    private final String value;

    private static Map<String, HCILocationState> constants = new HashMap<String, HCILocationState>();

    static
    {
        for ( HCILocationState c : values() )
        {
            constants.put( c.value, c );
        }
    }

    private HCILocationState( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    /**
     * fromValue("M") returns M, but fromValue("f") throws because the lookup is case-sensitive.
     */
    public static HCILocationState fromValue( String value )
    {
        HCILocationState constant = constants.get( value );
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
