/*
 * Turns the seven wire strings of this setting into enum constants and back. Gson uses the
 * serialized names, while fromValue looks a string up in a map built once at class load.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCIJourneyFilterType
{

    @SerializedName("PROD")
    PROD( "PROD" ),

    @SerializedName("ATTR")
    ATTR( "ATTR" ),

    @SerializedName("OP")
    OP( "OP" ),

    @SerializedName("META")
    META( "META" ),

    @SerializedName("BC")
    BC( "BC" ),

    @SerializedName("SLEEP")
    SLEEP( "SLEEP" ),

    @SerializedName("COUCH")
    COUCH( "COUCH" );

    private final String value;

    private static Map<String, HCIJourneyFilterType> constants = new HashMap<String, HCIJourneyFilterType>();

    static
    {
        for ( HCIJourneyFilterType c : values() )
        {
            constants.put( c.value, c );
        }
    }

    private HCIJourneyFilterType( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    public static HCIJourneyFilterType fromValue( String value )
    {
        HCIJourneyFilterType constant = constants.get( value );
        // The match is exact and case-sensitive, so fromValue("PROD") returns PROD, but
        // fromValue("prod") or an unknown string throws with the rejected string as the message.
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
