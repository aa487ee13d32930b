/*
 * Maps five one-letter wire codes to constants so that Gson and fromValue agree on the same
 * strings. fromValue rejects anything outside these five instead of returning a default.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCILocationMatchState
{

    @SerializedName("U")
    U( "U" ),

    @SerializedName("I")
    I( "I" ),

    @SerializedName("F")
    F( "F" ),

    @SerializedName("L")
    L( "L" ),

    @SerializedName("M")
    M( "M" );

    private final String value;

    /**
     * Shared by all calls to fromValue; in this code it is written only while the class loads and
     * only read afterwards.
     */
    private static Map<String, HCILocationMatchState> constants = new HashMap<String, HCILocationMatchState>();

    static
    {
        for ( HCILocationMatchState c : values() )
        {
            constants.put( c.value, c );
        }
    }

    private HCILocationMatchState( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    public static HCILocationMatchState fromValue( String value )
    {
        HCILocationMatchState constant = constants.get( value );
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
