/*
 * Converts between three one-letter wire strings and enum constants, with serialized names for
 * Gson and a static map for fromValue. toString returns the wire string rather than the constant
 * name, though here both match.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum HCILocationField
{

    @SerializedName("S")
    S( "S" ),

    @SerializedName("D")
    D( "D" ),

    @SerializedName("V")
    V( "V" );

    private final String value;

    private static Map<String, HCILocationField> constants = new HashMap<String, HCILocationField>();

    static
    {
        for ( HCILocationField c : values() )
        {
            constants.put( c.value, c );
        }
    }

    private HCILocationField( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    public static HCILocationField fromValue( String value )
    {
        HCILocationField constant = constants.get( value );
        // A null argument also ends here, since HashMap.get(null) finds nothing, and the exception
        // then carries a null message.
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
