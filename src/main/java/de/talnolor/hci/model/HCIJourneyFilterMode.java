/*
 * Maps each of three wire strings to an enum constant: Gson uses the serialized names, and hand
 * parsing uses fromValue. toString returns the same string, so fromValue(x.toString()) gives x
 * back.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIJourneyFilterMode
{

    @SerializedName("EXC")
    EXC( "EXC" ),

    @SerializedName("INC")
    INC( "INC" ),

    @SerializedName("BIT")
    BIT( "BIT" );

    private final String value;

    private static Map<String, HCIJourneyFilterMode> constants = new HashMap<String, HCIJourneyFilterMode>();

    static
    {
        // The lookup is filled here, once all constants exist, because an enum constructor may not
        // read a static field like this map.
        for ( HCIJourneyFilterMode c : values() )
        {
            constants.put( c.value, c );
        }
    }

    private HCIJourneyFilterMode( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    public static HCIJourneyFilterMode fromValue( String value )
    {
        HCIJourneyFilterMode constant = constants.get( value );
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
