package de.talnolor.hci.model;

import com.google.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Wire-code enum. HCILocation defaults to ALL, not U. The annotation, the constructor argument and
 * toString() must match.
 */
public enum HCILocationType
{

    @b( a = "U" )
    U( "U" ),

    @b( a = "ALL" )
    ALL( "ALL" ),

    @b( a = "S" )
    S( "S" ),

    @b( a = "A" )
    A( "A" ),

    @b( a = "P" )
    P( "P" ),

    @b( a = "C" )
    C( "C" ),

    @b( a = "SA" )
    SA( "SA" ),

    @b( a = "SP" )
    SP( "SP" ),

    @b( a = "AP" )
    AP( "AP" );

    private final String value;

    /**
     * Filled from values() in the static block below, so new constants are found without any other
     * edit.
     */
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

    /**
     * Only the nine codes above are accepted, matched exactly. Any other string, or null, throws
     * IllegalArgumentException.
     */
    public static HCILocationType fromValue( String value )
    {
        HCILocationType constant = constants.get( value );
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
