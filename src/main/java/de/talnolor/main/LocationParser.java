/*
 * Turns location-search XML from the server into Location2 objects and builds the XML for such a
 * search. parse runs the bytes through a new XmlStreamParser with this object as handler. request
 * converts each reported MLc element via parseLocationItem, drops invalid items and, unless
 * duplicates are allowed, items whose name was already taken, and stores an Err element's code for
 * getError. buildRequest and buildElement write a Location2 back as an MLc element, using the n,
 * t, i, r, x and y attributes that parseLocationItem reads.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------------------------//
// LocationParser
//------------------------------------------------------------------------------------------------//

/**
 * Empfaengt LocationItem-XML-Daten vom Server und baut daraus eine 
 * (interne) Liste von Locations auf bzw. speichert darin evtl. Fehlermeldungen.
 */
public class LocationParser implements RequestHandler
{
	//--------------------------------------------------------------------------------------------//
	// Attribute
	//--------------------------------------------------------------------------------------------//
	
	private AppContext _context;
	
    /** Liste der geparsten Locations. */
    private Vector _locations;
    
    /** Schon verwendete Namen */
    private Hashtable _seenKeys;
	
    /** Wenn beim Parsen ein Fehler auftritt, wird in dieser Variablen der Fehlercode gespeichert */
	private String _error;
    
    /** Wenn dieses Flag true ist, dauerfen DUPLIKATE Ergebnisse enthalten sein */
    private boolean _allowDuplicates = false;
	
	//--------------------------------------------------------------------------------------------//
	// Methoden
	//--------------------------------------------------------------------------------------------//

	/**
	 * Erzeugt ein neues Objekt vom Typ LocationParser.
	 */
	public LocationParser(AppContext context)
	{
        _error       = null;
		// Kept for request, which passes it to parseLocationItem for the POI category lookup.
		_context = context;
	}
		
    
	/**
	 * Parst das empfangene Byte-Array und ruft fuer jedes Element im Byte-Array
     * request auf.
	 */
	public Vector parse (byte[] data, boolean allowDuplicates)
    {
        // Der XMLParser
        XmlStreamParser parser = new XmlStreamParser(this);
        
        // Liste fuer Ergebnisse erzeugen
        _locations = new Vector();
        // Each call gets a new list and name set, so a Vector returned earlier is left untouched
        // and names from an earlier response suppress nothing here.
        _seenKeys = new Hashtable();
        _allowDuplicates = allowDuplicates;
        
		// Exceptions are only printed, including the IllegalArgumentException that XmlStreamParser
		// throws on malformed input; the list then holds the locations collected before the
		// failure, possibly none.
		try
        {
			parser.parse(data);
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		
        return _locations;
    }
	
	
	/**
	 * Wird beim Einlesen einer neuen Response aufgerufen.
     */
	@Override
	public void onBegin ()
    {
    }
	
	
	/**
	 * Wird fuer jeden einzelnen Tag der XML-Daten aufgerufen.
     */
	@Override
	public boolean request (String path, Hashtable attributes, boolean hasBody, String value)
    {
		// <MLc>
		if (path.equals("MLc"))
		{
            // The parser passes a non-null attribute table with start-tag paths such as "MLc";
            // null comes only with "/"-prefixed paths.
            Location2 station = parseLocationItem(_context,attributes);
            
			// Wenn die Location gueltig ist, der Liste hinzufuegen (Duplikate nur wenn erlaubt)
			if (station != null)
			{
                // isValid ensures a non-blank name, so the Hashtable key is never null. The name
                // alone is the duplicate key, so a second MLc with the same n is skipped even if
                // its i or r differs.
                if (_allowDuplicates || !_seenKeys.containsKey(station.getName()))
                {
                    _locations.addElement(station);
                    _seenKeys.put(station.getName(), "");
                }
			}
		}
        else
        // <Err>
        if (path.equals("Err"))
        {
            // A later Err element overwrites an earlier code.
            _error = (String)attributes.get("code");
            printAllAttributes(attributes);
        }
		
		// False tells XmlStreamParser not to capture the raw inner XML of elements that have child
		// tags; only attributes are used here.
		return false;
	}
    
    
    /**
     * Prints each value, without its key, one per line, in the Hashtable's unspecified order.
     */
    private static void printAllAttributes(Hashtable attributes)
    {
        Enumeration enumr = attributes.elements();
        String keyValue;
        while (enumr.hasMoreElements())
        {
            keyValue = (String)enumr.nextElement();
            System.out.println(keyValue);
        }
    }
    
    
    /**
     * Parst ein Location-Item
     */
    public static Location2 parseLocationItem(AppContext context, Hashtable attributes)
    {
        // Attributes are applied only when present; the result is null when no usable name or i/r
        // value came in.
        Location2 station = new Location2();
        
		String name = (String)attributes.get("n");
		if (name != null)
		{
			station.setName(name);
            station.setDisplayName(name);
		}
        
        // EVA-Nummer setzen
        String eva = (String)attributes.get("i");
        if (eva != null)
        {
            station.setSerialized(eva);
            station.setSelected(false);
        }
        
        String type = (String)attributes.get("t");
        if (type != null)
        {
            station.setType(parseTypeCode(type));
        }
        
        String prodEva = (String)attributes.get("r");
        if (prodEva != null)
        {
            // r is read after i, so when both are present r's value and selected true win.
            // buildElement writes r for selected locations and i otherwise, so the flag survives a
            // round trip.
            station.setSelected(true);
            station.setSerialized(prodEva);
        }
        
        String strX = (String)attributes.get("x");
        if (strX != null)
        {
            // A non-numeric x becomes 0 instead of rejecting the item; y and dist are handled the
            // same way.
            try
            {
                station.setOriginX(Integer.parseInt(strX));
            }
            catch (NumberFormatException e)
            {
                station.setOriginX(0);
            }
        }
        
        String strY = (String)attributes.get("y");
        if (strY != null)
        {
            try
            {
                station.setOriginY(Integer.parseInt(strY));
            }
            catch (NumberFormatException e)
            {
                station.setOriginY(0);
            }
        }
        
        // category Pruefung
        String b_cat = (String)attributes.get("cat");
        // Each "|"-separated code is matched against config entries POI1, POI2, ... of the form
        // a:b:c, and the first entry whose middle part contains the code gives its third part as
        // the description. Example: cat="12|7" and POI1="x:7,9:Park", with no entry containing
        // "12", yield "Park" via "7".
        if (b_cat != null)
        {
            String [] cat_slits_mask=TalnolorUtils.split(b_cat,"|");
            String [] PoiArp;
            for(int i=0;i< cat_slits_mask.length;i++)
            {
                // The scan stops at the first POI number the controller has no key for, so POI3 is
                // not read when POI2 is missing.
                int b_POI=1;
                while (context.getController().hasKey("POI"+b_POI))
                {
                    PoiArp =TalnolorUtils.split(context.getController().getConfig("POI"+b_POI),":");
                    // Entries that do not split into exactly three parts are skipped. indexOf
                    // tests containment, so code "1" also matches "12".
                    if (PoiArp.length==3)
                    {
                        if (PoiArp[1].indexOf(cat_slits_mask[i])!=(-1))
                        {
                            station.setDescription(PoiArp[2]);
                            // Setting i past the end and breaking leaves both loops, so the
                            // earliest matching code in cat decides.
                            i=cat_slits_mask.length;
                            break;
                        }
                    }
                    b_POI=b_POI+1;
                }
            }
        }
        
        String distance = (String)attributes.get("dist");
        if (distance != null)
        {
            try
            {
                station.setIndex(Integer.parseInt(distance));
            }
            catch (NumberFormatException e)
            {
                station.setIndex(0);
            }
        }

        String accuracy = (String)attributes.get("class");
        // An empty value counts as absent; classUnfiltered is read second, so when both are set
        // its value remains.
        if (accuracy != null && accuracy.length() > 0)
          station.setAccuracy(Integer.parseInt(accuracy));
        accuracy = (String)attributes.get("classUnfiltered");
        if (accuracy != null && accuracy.length() > 0)
          station.setAccuracy(Integer.parseInt(accuracy));
        
        // Wenn die Location ungueltig ist, auf null setzen
        if (isValid(station) == false)
        {
            station = null;
        }
        
        String place = "";
        if (place != null && place.trim().length() != 0)
          station.setPlace(place.trim());
        
        return station;
    }
	
    
    /**
     * Matching is case-sensitive: ST gives 1, ADR 2, POI 3, and anything else (including "st") 0.
     * code must be non-null, which parseLocationItem checks first; typeName maps the numbers back.
     */
    public static int parseTypeCode(String code)
    {
        // Unbekannt
        int type = 0;
        
        if (code.equals("ADR"))
        {
            // Adresse
            type = 2;
        }
        else
        if (code.equals("POI"))
        {
            // Sonstiges
            type = 3;
        }
        else
        if (code.equals("ST"))
        {
            // Haltestelle
            type = 1;
        }
        
        return type;
    }
    
    
    /**
     * Both the serialized value (from i or r) and the name must be non-null and non-blank after
     * trim, so an item with n=" " fails.
     */
    private static boolean isValid(Location2 location)
    {
        // EVA-Nummer und Name duerfen nicht null und nicht leer sein
        return (location != null
            && location.getSerialized() != null
                && location.getSerialized().trim().equals("") == false
                    && location.getName() != null
                        && location.getName().trim().equals("") == false
        );
    }
	
	
	/**
	 * Wird am Ende der XML-Daten aufgerufen.
     */
	@Override
	public void onEnd ()
    {
    }
	
    
	/**
	 * Baut den String fuer den Request zusammen.
     */
	public String buildRequest(AppContext context, Location2 location)
    {
        // In XML umwandeln
        
        String request;
        
        // The envelopes differ only in MLcReq. With an extra value it adds dataSource="PSFILE" and
        // the escaped extra as psCountry, and buildElement then writes n="*" instead of the name.
        if (location.getExtra() == null)
        {
            request =
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><ReqC ver=\""
                    + AppHelper.getAppVersion(context) + "\" prod=\"androidversion\" lang=\"<LANG2>\"><MLcReq>";            
            request += buildElement(location);
            request += "</MLcReq></ReqC>";
        }
        else
        {
            request =
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><ReqC ver=\""
                    + AppHelper.getAppVersion(context) + "\" prod=\"androidversion\" lang=\"<LANG2>\"><MLcReq dataSource=\"PSFILE\" psCountry=\""
                        + escapeXml(location.getExtra()) + "\">";            
            request += buildElement(location);
            request += "</MLcReq></ReqC>";
        }

        return ConfigResolver.applyLanguage (context,request);
    }
    
    
    public static String buildElement(Location2 location)
    {
        String name = location.getName();
        int type = location.getType();
        String eva = location.getSerialized();
        
        // Haupt-Tag
        String request;

        if (location.getExtra() != null)
        {
          request = "<MLc n=\"*\" t=\"" + typeName(type) + "\" ";
        }
        else if (name != null)
          request = "<MLc n=\"" + escapeXml(name) + "\" t=\"" + typeName(type) + "\" ";
        else
          request = "<MLc ";
        
        // EVA-Nummer
        if (eva != null)
        {
            // Selected locations go out with r and unselected ones with i plus x and y, mirroring
            // how parseLocationItem reads them.
            if (location.getSelected())
            {
                // Wenn die Location gewaehlt bzw. bestaetigt ist, wird das Attribut "r" verwendet
                request += "r";
                request += "=\"" + escapeXml(eva) + "\" ";
            }
            else
            {
                // Im anderen Fall "i" verwenden
                request += "i";
                request += "=\"" + escapeXml(eva) + "\" ";
                
                // Und koordinaten
                request += "x=\"" + location.getOriginX() + "\" ";
                request += "y=\"" + location.getOriginY() + "\" ";
            }
        }
        else
        if (location.getProvider() != null || ( (location.getExtra() == null) && (location.getProviderIndex() != -1) && (location.getProviderOffset() != -1) ))
        {
            // Filter-Attribut fuer Provider bzw. Nummernfilter
            request += "f=\"";
            
            // Without a serialized value, f is written when a provider exists, or when there is no
            // extra and index and offset both differ from -1. For example, provider "X", index 3,
            // offset 10 and no extra give
            // f="selectStationAttribute;X;selectStationNumberFilter;3;10".
            if (location.getProvider() != null)
            {
                request += "selectStationAttribute;" + escapeXml(location.getProvider());
	    }
            
	    if ((location.getExtra() == null) && (location.getProviderIndex() != -1) && (location.getProviderOffset() != -1))
            {
                if (location.getProvider() != null)
                {
                    request += ";";
                }
                request += "selectStationNumberFilter;" + location.getProviderIndex() + ";" + location.getProviderOffset();
            }
						
            request += "\" ";
        }
                        
        // Tag selbstschliessend abschliessen
        request += "/>";
        
        // Example: name "Main St", type 1, serialized "123", selected and no extra give <MLc
        // n="Main St" t="ST" r="123" />.
        return request;
    }
    
    
    /**
     * Replaces &, <, >, " and ' with entities, so a"b becomes a&quot;b;
     * XmlStreamParser.unescapeXml reverses all five. s must be non-null, and each caller here
     * checks that first.
     */
    private static String escapeXml(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&'  :   sb.append("&amp;");  break;
                case '<'  :   sb.append("&lt;");   break;
                case '>'  :   sb.append("&gt;");   break;
                case '"'  :   sb.append("&quot;"); break;
                case '\'' :   sb.append("&apos;"); break;
                default   :   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * 0 and any number outside 1 to 3 give "ALLTYPE".
     */
    public static String typeName(int type)
    {
        switch (type)
        {
            case 0  :   return "ALLTYPE";
            case 1  :   return "ST";
            case 2  :   return "ADR";
            case 3  :   return "POI";
        }
        
        return "ALLTYPE";
    }
    
    
    /**
     * The last Err code this parser has seen, or null if none.
     */
    public String getError()
    {
        return _error;
    }
    
    
} // class LocationParser


// EOF
