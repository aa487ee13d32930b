/*
 * Runs a train-number search. queryServer builds the search URL from controller config and the
 * connection request, fetches it through the feed's connection, and parses the bytes into a Vector
 * of trains with SuggestionParser. execute wraps those trains in a LocalConnections inside a new
 * RouteSet, or returns null when queryServer reports failure. Errors reach the user through the
 * feed's onError or onStatus. The trains field carries the parse result from queryServer to
 * execute.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * Loads a Train Search result from a server and analyzes the response 
 */
public class TrainSearchRequest extends RequestBase {
	private RouteSet result;
	private AppContext context;
    private Vector trains;
	
	public TrainSearchRequest(AppContext ctx, ConnectionRequest req) {
		super(req);
		context = ctx;
	}
	
	public RouteSet execute(FeedCallback feed) {
		RouteSet ret = null;
		// The RouteSet is created before the query but is returned only when the query succeeds.
		result = new RouteSet(request, null, null, null);
        if (!queryServer(feed)) {
            LocalConnections lc = new LocalConnections(request, trains);
            result.putJourney(lc);
            ret = result;
        }
		return ret;
	}

    /**
     * Returns true if the search failed.
     */
    private boolean queryServer(FeedCallback feed) {
    	boolean ret = false;
        ConfigResolver resolver = new ConfigResolver(
                context.getController().getConfig("URL_TRAINSEARCH_SERVER"),
                context.getController().getConfig("URL_TRAINSEARCH_DOCUMENT"));
        resolver.addDefaults(context);
        // Numbered pairs are added from 0 until the first missing key. Example: if KEY_0 and KEY_1
        // exist but KEY_2 does not, two parameters are added.
        for (int i=0; 
        	 context.getController().hasKey("URL_TRAINSEARCH_KEY_" + i);
        	 i++) {
            resolver.addParam(
                context.getController().getConfig("URL_TRAINSEARCH_KEY_" + i),
                context.getController().getConfig("URL_TRAINSEARCH_VAL_" + i));
        }
        // The train number being searched for is taken from the target's name.
        resolver.addParam(
            context.getController().getConfig("URL_TRAINSEARCH_TRAINNUMBER"),
            request.getTarget().getName());
        if (request.getRequestTime() != null) {
        	int time = request.getRequestTime().getHhmm();
            StringBuffer tmh = new StringBuffer();
            // Same hh:mm formatting as for stopovers. Example: 1705 gives "17:05", with the hour
            // taken modulo 24.
            if (((time / 100) % 24) < 10) {
                tmh.append("0");
            }
            tmh.append((time / 100) % 24);
            tmh.append(":");
            if ((time % 100) < 10) {
                tmh.append("0");
            }
            tmh.append(time % 100);
            
            resolver.addParam(
                context.getController().getConfig("URL_TRAINSEARCH_TIME"),
                tmh.toString());
        }
        if (request.getFilterTime() != null) {
            resolver.addParam(
                context.getController().getConfig("URL_TRAINSEARCH_DATE"),
                request.getFilterTime().formatDateFor(context));
        }
        // The station parameter is sent only when the start has a non-empty place, and it uses the
        // start's numeric id.
        if ((request.getStart() != null) 
            	&& (request.getStart().getPlace() != null)
				&& (request.getStart().getPlace().length() > 0)) {
            resolver.addParam(
                context.getController().getConfig("URL_TRAINSEARCH_STATION"),
                request.getStart().getNumericId() + "");
        }
        if (request.getUic() != null) {
            resolver.addParam(
                context.getController().getConfig("URL_TRAINSEARCH_UIC"),
                request.getUic());
        }
        byte[] allData;
        try {
            allData = feed.getConnection().fetch(
            		ConfigResolver.applyLanguage(context, resolver.build()));
            // The feed sees the raw bytes before they are parsed.
            feed.onData(allData);
        } catch (TalnolorException he) {
            // A failure after cancellation returns failure without showing an error.
            if (feed.isCancelled()) {
                return true;
            }
            feed.onError(he);
            return true;
        }
        
        SuggestionParser parser = new SuggestionParser();
        try {
            // The bytes are decoded to a string and XML-unescaped before SuggestionParser reads
            // them.
            trains = parser.parseSuggestions(context,
                    XmlStreamParser.unescapeXml(TalnolorUtils
                            .bytesToString(allData)), request);
        } catch (ResultTooComplexException e) {
            trains = null;
            feed.onStatus(-1, Texts
                    .getText("TRAINSEARCH_TOO_COMPLEX"));
            ret = true;
        } catch (Exception e) {
            trains = null;
            feed
                    .onStatus(-1, 
                    		Texts.getText("LINFO_INFO_MSG"));
            ret = true;
        }
        return ret;
    }

}
