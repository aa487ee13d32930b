/*
 * Fetches and holds the route geometry of one connection section. load() picks one of two request
 * paths using the controller's HCI switch. The HCI path has GisRouteService parse the response
 * straight into the two vectors. The FW path builds a parameterised URL and lets XmlStreamParser
 * call request() once per element, and request() appends rows. Callers then read the result
 * through segmentCount, koordCount, getSegmentField and getKoordinate, so load (or the two-vector
 * constructor) must come first.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.hci.GisRouteService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads the route geometry of one connection section: segments are String[6] rows (icon, text1,
 * text2, startIdx, endIdx, "0") and coordinates are int[2] {x, y} pairs, or on a parse failure a
 * path/range pair taken from the connection.
 */
public class ConnectionLoader
    implements RequestHandler
{

    /**
     * Both vectors start null, so segmentCount and koordCount report 0 until a load or a parser
     * callback fills them.
     */
    public ConnectionLoader()
    {
    }

    /**
     * Stores the given vectors by reference, so later request() callbacks append to the caller's
     * vectors.
     */
    public ConnectionLoader(Vector segments, Vector coordinates)
    {
        this.segments = segments;
        this.coordinates = coordinates;
    }

    /**
     * Returns true when geometry was stored, including the path/range fallback, and false when
     * nothing was fetched.
     */
    public boolean load(AppContext context, RouteSet routeset, JourneySections conn, int i, HttpRequestTask requesttask)
    {
        if(context.getController().isHciEnabled())
            return loadHci(context, routeset, conn, i, requesttask);
        else
            return loadFw(context, routeset, conn, i, requesttask);
    }

    /**
     * Handles only HciTripConnection sections that have a GIS context for index i; in any other
     * case it returns false and leaves the vectors untouched.
     */
    private boolean loadHci(AppContext context, RouteSet routeSet, JourneySections conn, int i, HttpRequestTask requesttask)
    {
        boolean flag = false;
        if(conn instanceof HciTripConnection)
        {
            ConfigResolver configresolver = new ConfigResolver(context.getController().getConfig("URL_HCI_SERVER"), context.getController().getConfig("URL_HCI_DOCUMENT"));
            GisRouteService grs = new GisRouteService(context);
            if(((HciTripConnection)conn).getGisContext(i) != null)
            {
                String reqChars = grs.buildGisRouteRequest(((HciTripConnection)conn).getGisContext(i));
                byte response[];
                try
                {
                    // The URL is the resolved server and document, then "?", then the GIS request
                    // string, with the language applied to the whole.
                    response = requesttask.fetch(ConfigResolver.applyLanguage(context, configresolver.build() + "?" + reqChars));
                }
                catch(TalnolorException hafasexception)
                {
                    // A failed fetch returns before the vectors are reset, so geometry from an
                    // earlier load stays in place.
                    return false;
                }
                try
                {
                    // Fresh vectors are created before parsing so that a reused loader never mixes
                    // two sections.
                    segments = new Vector();
                    coordinates = new Vector();
                    grs.parseGisRoute(response, segments, coordinates);
                    flag = true;
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    // Fallback shape: coordinates holds exactly two elements, the section's path
                    // object and its range object, and segments is null. After this, koordCount is
                    // 2 and segmentCount is 0, and the call still reports success.
                    coordinates = new Vector();
                    coordinates.addElement(conn.getPath(i));
                    coordinates.addElement(conn.getRange(i));
                    flag = true;
                    segments = null;
                }
            }
        }
        return flag;
    }

    /**
     * Builds the FW query from the defaults plus numbered URL_FW_KEY_n/URL_FW_VAL_n pairs. It then
     * adds session fields taken from the route set's current data and an identifier for the
     * connection.
     */
    private boolean loadFw(AppContext context, RouteSet routeset, JourneySections conn, int i, HttpRequestTask requesttask)
    {
        ConfigResolver configresolver = new ConfigResolver(context.getController().getConfig("URL_FW_SERVER"), context.getController().getConfig("URL_FW_DOCUMENT"));
        configresolver.addDefaults(context);
        // The loop reads indices from 0 up to the first missing key. For example, if _0 and _1
        // exist and _2 is missing, exactly two pairs are added.
        for(int i1 = 0; context.getController().hasKey("URL_FW_KEY_" + i1); i1++)
            configresolver.addParam(context.getController().getConfig("URL_FW_KEY_" + i1), context.getController().getConfig("URL_FW_VAL_" + i1));

        // Without current route data there are no session values, so the method returns false
        // before any request is made.
        if(routeset.getCurrentData() == null)
            return false;
        // The load-balance parameter is sent only when its value is not "---".
        if(!routeset.getCurrentData().getDirectRequestLoadBalance().equals("---"))
            configresolver.addParam(context.getController().getConfig("URL_FW_LD"), routeset.getCurrentData().getDirectRequestLoadBalance());
        configresolver.addParam(context.getController().getConfig("URL_FW_SEQNR"), "" + routeset.getCurrentData().getDirectRequestSessionSeqNr());
        configresolver.addParam(context.getController().getConfig("URL_FW_IDENT"), routeset.getCurrentData().getDirectRequestSessionIdent());
        configresolver.addParam(context.getController().getConfig("URL_FW_ELEMENT"), "" + i);
        // If URL_FW_CONID is configured, the connection is identified by its subtitle, which is
        // sent under both the CONID and ID keys. Otherwise it is identified by its split
        // signature.
        if(context.getController().hasKey("URL_FW_CONID"))
        {
            configresolver.addParam(context.getController().getConfig("URL_FW_CONID"), conn.getSubtitle());
            configresolver.addParam(context.getController().getConfig("URL_FW_ID"), conn.getSubtitle());
            int i2 = conn.getMaxValue();
            // A max value of 1, 2 or 3 asks for the whole connection ("COMPLETE"). Any other value
            // sends the one-based section number, so i = 0 sends "1".
            if(i2 == 2 || i2 == 3 || i2 == 1)
                configresolver.addParam(context.getController().getConfig("URL_FW_CONSEC"), "COMPLETE");
            else
                configresolver.addParam(context.getController().getConfig("URL_FW_CONSEC"), "" + (i + 1));
        } else
        {
            // The signature must contain '_'. It is split at the first one, so "abc_7" gives
            // checksum "abc" and version "7". Without '_', indexOf returns -1 and substring
            // throws.
            String s = conn.getSignature();
            String s1 = s.substring(0, s.indexOf('_'));
            String s2 = s.substring(s.indexOf('_') + 1);
            configresolver.addParam(context.getController().getConfig("URL_FW_CHECKSUM"), s1);
            configresolver.addParam(context.getController().getConfig("URL_FW_VERSION"), s2);
        }
        byte response[];
        try
        {
            response = requesttask.fetch(ConfigResolver.applyLanguage(context, configresolver.build()));
        }
        catch(TalnolorException hafasexception)
        {
            // The result is false whether or not the task reports cancellation.
            if(requesttask.isCancelled())
                return false;
            else
                return false;
        }
        // The parser calls back into request() for each element, which appends to segments and
        // coordinates.
        XmlStreamParser xmlstreamparser = new XmlStreamParser(this);
        try
        {
            // Unlike loadHci, the vectors are not cleared first, so the parsed rows are appended
            // to whatever the loader already holds.
            xmlstreamparser.parse(response);
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Any parse exception ends in the same path/range fallback as the HCI path, and the method
        // still returns true.
        coordinates = new Vector();
        coordinates.addElement(conn.getPath(i));
        coordinates.addElement(conn.getRange(i));
        segments = null;
        return true;
    }

    @Override
    public void onBegin()
    {
    }

    @Override
    public void onEnd()
    {
    }

    @Override
    public boolean request(String s, Hashtable hashtable, boolean flag, String s1)
    {
        if(s.equals("segment"))
        {
            // Defaults apply when an attribute is missing: icon "UNKNOWN", empty texts, startIdx 0
            // and endIdx 1.
            String s2 = "UNKNOWN";
            String s4 = "";
            String s6 = "";
            int k = 0;
            int i1 = 1;
            Enumeration enumeration = hashtable.keys();
            while(enumeration.hasMoreElements()) 
            {
                String s8 = (String)enumeration.nextElement();
                String s10 = (String)hashtable.get(s8);
                if(s8.equals("icon"))
                    s2 = s10;
                else
                if(s8.equals("text1"))
                    s4 = s10;
                else
                if(s8.equals("text2"))
                    s6 = s10;
                else
                if(s8.equals("startIdx"))
                {
                    // An unparsable index keeps its default. For example, startIdx="4" and
                    // endIdx="x" produce the fields "4" and "1".
                    try
                    {
                        k = Integer.parseInt(s10);
                    }
                    catch(Exception exception1) { }
                } else
                if(s8.equals("endIdx"))
                    try
                    {
                        i1 = Integer.parseInt(s10);
                    }
                    catch(Exception exception2) { }
            }
            String as[] = new String[6];
            as[0] = s2;
            as[1] = s4;
            as[2] = s6;
            as[3] = "" + k;
            as[4] = "" + i1;
            // The sixth field is always "0", which completes the String[6] row layout.
            as[5] = "0";
            // The vector is created lazily so that parsing works after the no-arg constructor.
            if(segments == null)
                segments = new Vector();
            segments.addElement(as);
        } else
        if(s.equals("koord"))
        {
            Enumeration keys = hashtable.keys();
            // A missing x or y stays 0, so x="8" with no y gives {8, 0}. A non-numeric value
            // throws NumberFormatException out of request, unlike the index fields above.
            int ai[] = {
                0, 0
            };
            while(keys.hasMoreElements()) 
            {
                String s3 = (String)keys.nextElement();
                String s5 = (String)hashtable.get(s3);
                if(s3.equals("x"))
                    ai[0] = Integer.parseInt(s5);
                else
                if(s3.equals("y"))
                    ai[1] = Integer.parseInt(s5);
            }
            if(coordinates == null)
                coordinates = new Vector();
            coordinates.addElement(ai);
        }
        return false;
    }

    /**
     * Returns 0 before any load and after the fallback, which sets segments to null.
     */
    public int segmentCount()
    {
        if(segments == null)
            return 0;
        else
            return segments.size();
    }

    public int koordCount()
    {
        if(coordinates == null)
            return 0;
        else
            return coordinates.size();
    }

    /**
     * i must be below segmentCount() and j in 0..5, following the row layout described on the
     * class.
     */
    public String getSegmentField(int i, int j)
    {
        return ((String[])segments.elementAt(i))[j];
    }

    public int[] getKoordinate(int i)
    {
        return (int[])coordinates.elementAt(i);
    }

    private Vector segments;
    private Vector coordinates;
}
