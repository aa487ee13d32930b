/*
 * Fetches a departure or arrival board for a ConnectionRequest and turns the server's XML answer
 * into a RouteSet. startRequest first resolves a train given only by name into train numbers
 * through a TID lookup when needed. It then queries either the HCI handler or the EZ URL, chosen
 * by the controller's HCI switch. XmlStreamParser is given this object as its handler, and request
 * sorts the parsed elements by id: Journey elements become MenuItemData entries in the shared
 * journeys vector, HIMMessage elements attach to the newest entry, and Err and JHandle update
 * state. Failures and cancellations end the request early, and startRequest then returns null.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.MarketUpdateHandler;
import de.talnolor.framework.Texts;
import de.talnolor.hci.HCIStationBoardHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Verarbeitet die Anzwort des Servers auf einen Verbindungsauskunftsrequest
 */
public class JourneyResponseHandler extends RequestBase implements
        RequestHandler {
    /**
     * Result container; startRequest and parseResponse each replace it with a new RouteSet for the
     * request being answered.
     */
    private RouteSet currentResult;
    /**
     * Parsed board entries: onBegin resets it to an empty vector, an Err element or a parse
     * failure sets it to null, and fetchViaHci overwrites it with the HCI handler's result.
     */
    private Vector journeys;
    private Hashtable extraData;
    /**
     * Code from the last Err element; fetchViaEz compares it with the market id to detect that an
     * app update is required.
     */
    private String errorCode = null;
    /**
     * Departure station names from Journey elements that differ from the requested start station,
     * each stored once.
     */
    private Vector extraStations = new Vector();

    private AppContext context;

    /**
     * Erzeugt einen Handler für den gegebenen Request
     */
    public JourneyResponseHandler(AppContext context, ConnectionRequest req) {
        super(req);
        this.context = context;
    }

    /**
     * Führt den Auskunftsrequest aus und wartet bis zum Eintreffen der Antwort
     * vom Server (blockiert den aktuellen Thread).
     */
    public RouteSet startRequest(FeedCallback callback) {
        // A request without a time asks for the board from now.
        TalnolorDateTime startFrom = request.getRequestTime();
        if (startFrom == null) {
            startFrom = new TalnolorDateTime();
        }

        currentResult = new RouteSet(request, null, null, null);

        RouteSet source = null;
        // Each fetch helper returns true when it has already ended the request (error or status
        // reported, or cancelled), and the result then stays null. fetchByTid returns false when
        // no lookup is needed or when the train number was resolved, so the board query still
        // runs. Exactly one of the HCI and EZ paths is tried, chosen by the HCI switch; only when
        // that one returns false are the collected journeys wrapped into the result.
        if (!(fetchByTid(callback))) {
            if ((context.getController().isHciEnabled()) && (fetchViaHci(startFrom, callback))) {
                // do nothing
            } else if ((!context.getController().isHciEnabled()) && (fetchViaEz(startFrom, callback))) {
                // do nothing
            } else {
                LocalConnections localConnections = new LocalConnections(request, journeys);
                currentResult.putJourney(localConnections);
                source = currentResult;
            }
        }

        // Null whenever a helper ended the request.
        return source;
    }

    /**
     * Resolves a train that has a name but a train number of -1 by querying the TID server.
     * Returns true when the request must stop there: fetch error, parse error, cancellation, or no
     * train number found. Returns false without any network call when there is no train name or
     * the number is already known.
     */
    private boolean fetchByTid(FeedCallback callback) {
        // Anfrage per TID verarbeiten
        if ((request.getTrainName() != null) && (request.getTrainNr() == -1)) {
            TalnolorConfig config = context.getController();
            ConfigResolver res = new ConfigResolver(config.getConfig("URL_TID_SERVER"), config
                    .getConfig("URL_TID_DOCUMENT"));
            res.addDefaults(context);

            // Extra fixed parameters are read as numbered KEY/VAL pairs, stopping at the first
            // missing index: with URL_TID_VAL_0 and _1 present but _2 absent, two pairs are added.
            for (int i = 0; config.hasKey("URL_TID_VAL_" + i); i++) {
                res.addParam(config.getConfig("URL_TID_KEY_" + i), config.getConfig("URL_TID_VAL_" + i));
            }

            res.addParam(config.getConfig("URL_TID_KEY_STID"), request.getTrainStartStation() + "");
            res.addParam(config.getConfig("URL_TID_KEY_LOCF_STID"), request.getTrainTargetStation() + "");

            // An empty product filter is replaced by a fixed default filter string instead of
            // being sent empty.
            if (!request.getProducts().equals("")) {
                res.addParam(config.getConfig("URL_TID_KEY_PRODF"), request.getProducts());
            } else {
                res.addParam(config.getConfig("URL_TID_KEY_PRODF"), "11111111111111");
            }

            res.addParam(config.getConfig("URL_TID_KEY_TEXTF"), request.getTrainName());
            TalnolorDateTime dt = request.getRequestTime();
            if (dt == null) {
                dt = new TalnolorDateTime();
            }
            // Formats the hhmm integer as HH:MM with zero padding and wraps hours modulo 24: 930
            // becomes 09:30, 905 becomes 09:05 and 2415 becomes 00:15.
            int time = dt.getHhmm();
            StringBuffer sB = new StringBuffer();
            if ((time / 100) % 24 < 10) {
                sB.append("0");
            }

            sB.append((time / 100) % 24);
            sB.append(":");
            if ((time % 100) < 10) {
                sB.append("0");
            }

            sB.append(time % 100);
            res.addParam(config.getConfig("URL_TID_KEY_TIME"), sB.toString());
            res.addParam(config.getConfig("URL_TID_KEY_DATE"), dt.formatDateFor(context));

            byte[] data = null;
            try {
                data = callback.getConnection().fetch(ConfigResolver.applyLanguage(context, res.build()));
            } catch (TalnolorException e1) {
                // A cancelled request ends silently; otherwise the error goes to the callback.
                // Both end the request.
                if (callback.isCancelled()) {
                    return true;
                } else {
                    callback.onError(e1);
                    return true;
                }
            }

            // This object is the parser's handler; a JHandle element carrying tNr, cycle and puic
            // updates the request's train numbers in request.
            XmlStreamParser parser = new XmlStreamParser(this);
            try {
                parser.parse(data);
            } catch (Exception e) {
                if (callback.isCancelled()) {
                    return true;
                } else {
                    callback.onStatus(-1, e.getMessage());
                    return true;
                }
            }

            if (callback.isCancelled()) {
                return true;
            }

            // Still -1 after parsing means the lookup gave no train number, so the name is
            // reported as not found.
            if (request.getTrainNr() == -1) {
                callback.onStatus(-1, request.getTrainName() + " notfound");
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates the board query to HCIStationBoardHandler and keeps its result in journeys; a null
     * result returns true, which ends the request.
     */
    private boolean fetchViaHci(TalnolorDateTime startFrom, FeedCallback callback) {
        HCIStationBoardHandler handler = new HCIStationBoardHandler(context);
        journeys = handler.fetchStationBoard(request, startFrom, callback);
        return journeys == null;
    }

    /**
     * Builds the EZ board URL from config keys and request fields, fetches it, passes the raw
     * bytes to callback.onData and parses them into journeys. Returns true when the request must
     * stop (fetch or parse error, cancellation, market-update error code); false lets startRequest
     * wrap the journeys.
     */
    private boolean fetchViaEz(TalnolorDateTime startFrom, FeedCallback callback) {
        TalnolorConfig config = context.getController();
        ConfigResolver res = new ConfigResolver(config.getConfig("URL_EZ_SERVER"), config.getConfig("URL_EZ_DOCUMENT"));
        res.addDefaults(context);

        for (int i = 0; config.hasKey("URL_EZ_KEY_" + i); i++) {
            res.addParam(config.getConfig("URL_EZ_KEY_" + i), config.getConfig("URL_EZ_VAL_" + i));
        }

        // Same HH:MM formatting as in fetchByTid, for example 1507 gives 15:07; the string is
        // reused below as the journey time.
        int i = startFrom.getHhmm();
        StringBuffer sB = new StringBuffer();
        if ((i / 100) % 24 < 10) {
            sB.append("0");
        }
        sB.append((i / 100) % 24);
        sB.append(":");
        if (i % 100 < 10) {
            sB.append("0");
        }
        sB.append(i % 100);
        res.addParam(config.getConfig("URL_EZ_KEY_TIME"), sB.toString());

        // With a known train number and a configured journey-id key, the query is narrowed to that
        // journey: its time, number, cycle and pool id, an optional connection filter, and
        // maxJourneys with an empty value.
        if ((request.getTrainNr() != -1) && (config.getConfig("URL_EZ_KEY_JOURNEY_ID") != null)) {
            // Aufgemachte Fahrt Context
            res.addParam(config.getConfig("URL_EZ_KEY_JOURNEY_TIME"), sB.toString());
            res.addParam(config.getConfig("URL_EZ_KEY_JOURNEY_ID"), Integer.toString(request.getTrainNr()));

            res.addParam(config.getConfig("URL_EZ_KEY_JOURNEY_CYCLE"), Integer.toString(request.getCycleNr()));
            res.addParam(config.getConfig("URL_EZ_KEY_JOURNEY_PUIC"), Integer.toString(request.getPoolUic()));

            if ((config.getConfig("URL_EZ_KEY_CONFILTER") != null) && (config.getConfig("URL_EZ_VAL_CONFILTER") != null)) {
                res.addParam(config.getConfig("URL_EZ_KEY_CONFILTER"), config.getConfig("URL_EZ_VAL_CONFILTER"));
            }

            res.addParam("maxJourneys", "");
        }
        res.addParam(config.getConfig("URL_EZ_KEY_DATE"), startFrom.formatDateFor(context));

        // Departure boards send the AB value as board type, arrival boards the AN value.
        if (request.isDeparture()) {
            res.addParam(config.getConfig("URL_EZ_KEY_BOARDTYPE"), config.getConfig("URL_EZ_VAL_AB"));
        } else {
            res.addParam(config.getConfig("URL_EZ_KEY_BOARDTYPE"), config.getConfig("URL_EZ_VAL_AN"));
        }

        if (request.getStart() != null) {
            if (request.getStart().getSerialized() != null) {
                res.addParam(config.getConfig("URL_EZ_KEY_STATION"), request.getStart().getSerialized());
            }
        }

        if (!request.getProducts().equals("")) {
            res.addParam(config.getConfig("URL_EZ_KEY_PRODF"), request.getProducts());
        } else {
            res.addParam(config.getConfig("URL_EZ_KEY_PRODF"), "11111111111111");
        }

        if (request.getTextFilter() != null) {
            res.addParam(config.getConfig("URL_EZ_KEY_TEXTF"), request.getTextFilter());
        }

        // Only the first possible destination is used. Its serialized form is sent as a station id
        // when it parses as an integer, such as 123; otherwise Integer.parseInt throws, also for
        // null, and it is sent as a triple id.
        if (request.getPossibleDestinations() != null) {
            try {
                res.addParam(config.getConfig("URL_EZ_KEY_LOCF_STID"),
                        "" + Integer.parseInt(request.getPossibleDestinations()[0].getSerialized()));
            } catch (Exception e) {
                res.addParam(config.getConfig("URL_EZ_KEY_LOCF_TRIPLEID"), request.getPossibleDestinations()[0].getSerialized());
            }
        }

        if (request.isDisableEquivs()) {
            res.addParam("disableEquivs", "1");
            res.addParam("ignoreMasts", "1");
        }

        byte[] data = null;
        try {
            data = callback.getConnection().fetch(ConfigResolver.applyLanguage(context, res.build()));
            // The callback receives the raw response before parsing, so it gets the data even when
            // parsing fails afterwards.
            callback.onData(data);
        } catch (TalnolorException e1) {
            if (callback.isCancelled()) {
                return true;
            } else {
                callback.onError(e1);
                return true;
            }
        }

        // Guck dir jetzt mal an, was ich da bekommen hab'
        XmlStreamParser parser = new XmlStreamParser(this);
        try {
            parser.parse(data);
        } catch (Exception e) {
            if (callback.isCancelled()) {
                return true;
            } else {
                // A parse failure drops all journeys and reports status -2 with the LINFO_INFO_MSG
                // text.
                e.printStackTrace();
                journeys = null;

                callback.onStatus(-2, Texts.getText("LINFO_INFO_MSG"));
                return true;
            }
        }

        if (callback.isCancelled()) {
            return true;
        }

        // Only an Err code equal to the market id becomes status -3 asking for an update; other
        // error codes return false with journeys already set to null by request.
        if (MarketUpdateHandler.marketId.equals(errorCode)) {
            callback.onStatus(-3, Texts.getText("UPD_ASK_UPDATE"));
            return true;
        }

        return false;
    }

    /**
     * Initialisiert den Verstehensvorgang
     */
    @Override
    public void onBegin() {
        // request appends to this vector, so it must be non-null before Journey elements arrive;
        // replacing it drops the entries of any earlier parse.
        journeys = new Vector();
    }

    /**
     * Verarbeitet ein Anzwortstück vom Server
     */
    @Override
    public boolean request(String id, Hashtable param, boolean perm, String channel) {
        // A Journey whose time or date cannot be parsed yields null from parseJourney and is
        // skipped.
        if (id.equals("Journey")) {
            JourneySections js = parseJourney(param);
            if (js != null) {
                journeys.addElement(js);
            }
        } else if (id.equals("HIMMessage")) {
            parseHimMessage(param);
        } else if (id.equals("Err")) {
            // Received error code
            errorCode = (String) param.get("code");
            // After this, startRequest and parseResponse wrap a null journey list.
            journeys = null;
            for (Enumeration f = param.elements(); f.hasMoreElements();) {
                System.out.println((String) f.nextElement());
            }
        } else if (id.equals("JHandle")) {
            // All three values must be present and numeric; if any is missing or unparsable, the
            // request's train numbers stay unchanged.
            if (param.get("cycle") != null && param.get("puic") != null && param.get("tNr") != null) {
                try {
                    int tNr = Integer.parseInt((String) param.get("tNr"));
                    int cycle = Integer.parseInt((String) param.get("cycle"));
                    int puic = Integer.parseInt((String) param.get("puic"));
                    request.setTrainNumbers(tNr, cycle, puic);
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    @Override
    public void onEnd() {
    }

    /**
     * Extrahiert die Verbindungsinformationen aus dem Parsebaum
     */
    public JourneySections parseJourney(Hashtable param) {
        // Defaults: --- for missing texts, -1 for unknown times, Integer.MIN_VALUE for no delay,
        // today's day count since 1980 as date, and the requested start station as station.
        TalnolorDateTime now = new TalnolorDateTime();
        String platform = "---", newplatform = "---", destination = "---";
        String hint2 = Texts.getText("NO_VT_INFO");
        String station = request.getStart().getName();
        String prod = null;
        String operator = null;
        String admin = null;
        String delayReason = "---";
        String talnolorName = null;
        String icon = null;
        String zugType = null;
        int delay = Integer.MIN_VALUE, hhmm = -1, ahhmm = -1, date = now.getDaysSince1980(), dir = 0, adir = 0;
        boolean cancel = false, enabled = true;

        // Uhrzeit einlesen
        if (param.get("fpTime") != null) {
            try {
                // fpTime is HH:MM; the parts are concatenated and parsed, so 08:15 becomes 815. It
                // is stored as departure time on departure boards and as arrival time otherwise. A
                // malformed time, such as one without a colon, rejects the whole entry with null.
                String[] aTime = TalnolorUtils.split((String) param.get("fpTime"), ":");
                int uhr = Integer.parseInt(aTime[0] + aTime[1]);
                if (request.isDeparture()) {
                    hhmm = uhr;
                } else {
                    ahhmm = uhr;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Datum einlesen
        if (param.get("fpDate") != null) {
            try {
                // An unparsable date also rejects the entry.
                date = TalnolorDateTime.parseDate(context, (String) param.get("fpDate")).getDaysSince1980();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Wichtige Hinweise
        boolean marked = (param.get("highPriorityAttr") != null) ? "1".equals(param.get("highPriorityAttr")) : false;
        // As with highPriorityAttr, approxDelay is true only for the exact value 1; any other
        // value or its absence gives false.
        boolean flagged = (param.get("approxDelay") != null) ? "1".equals(param.get("approxDelay")) : false;
        // Verspaetungen
        String tmp = null;
        // e_delay takes precedence over delay when both are present.
        if (param.get("e_delay") != null) {
            tmp = (String) param.get("e_delay");
        } else if (param.get("delay") != null) {
            tmp = (String) param.get("delay");
        }
        if (param.get("class") != null) {
            zugType = (String) param.get("class");
        }
        if (param.get("hafasname") != null) {
            talnolorName = (String) param.get("hafasname");
        }
        if (param.get("administration") != null) {
            admin = (String) param.get("administration");
        }
        if (param.get("operator") != null) {
            operator = (String) param.get("operator");
        }
        // An empty delay string keeps Integer.MIN_VALUE; the value cancel marks the trip cancelled
        // and leaves delay unset; any other text goes through TalnolorUtils.parseIntOrMin.
        if (tmp != null && tmp.length() != 0) {
            if (tmp.equals("cancel")) {
                cancel = true;
            } else {
                delay = TalnolorUtils.parseIntOrMin(tmp);
            }
        }

        // Neues Gleis
        if (param.get("newpl") != null) {
            newplatform = (String) param.get("newpl");
        }

        if (param.get("platform") != null) {
            platform = (String) param.get("platform");
        }

        // dir is used only on departure boards; arrivals, and departures without dir, fall back to
        // targetLoc, and without either the destination stays ---.
        if (param.get("dir") != null && request.isDeparture()) {
            destination = (String) param.get("dir");
        } else if (param.get("targetLoc") != null) {
            destination = (String) param.get("targetLoc");
        }

        // dirnr goes to dir for departures and to adir for arrivals; a non-numeric value leaves
        // both at 0.
        if (param.get("dirnr") != null) {
            try {
                if (request.isDeparture()) {
                    dir = Integer.parseInt((String) param.get("dirnr"));
                } else {
                    adir = Integer.parseInt((String) param.get("dirnr"));
                }
            } catch (Exception e) {
            }
        }

        if (param.get("delayReason") != null) {
            delayReason = (String) param.get("delayReason");
        }

        // depStation overrides the requested start station name for this entry.
        if (param.get("depStation") != null) {
            station = (String) param.get("depStation");
        }

        // Train info is disabled only by the number 1; other numbers enable it, and a non-numeric
        // value keeps the default true.
        if (param.get("disableTrainInfo") != null) {
            try {
                enabled = Integer.parseInt((String) param.get("disableTrainInfo")) != 1;
            } catch (Exception e) {
            }
        }

        if (param.get("icon") != null) {
            icon = (String) param.get("icon");
        }

        String isReachable = null;
        if (param.get("is_reachable") != null) {
            // A non-numeric is_reachable value throws NumberFormatException from
            // reachabilityFromCode, which parseJourney does not catch.
            isReachable = reachabilityFromCode((String) param.get("is_reachable"));
        }

        // Produkte
        if (param.get("prod") != null) {
            prod = (String) param.get("prod");
        } else {
            prod = "";
        }

        // ggf. eine Sonderstation setzen
        if (station != null && station.length() != 0 && !station.equals(request.getStart().getName())) {
            // A station other than the requested start is recorded only the first time it appears.
            if (!extraStations.contains(station)) {
                extraStations.addElement(station);
            }
        }

        // Erzeuge JourneySections-Datensatz
        MenuItemData itemData = new MenuItemData(station, destination, prod, platform, date, hhmm, ahhmm, newplatform,
                delay, delayReason, hint2, null, zugType, talnolorName, icon, adir, dir, admin, operator, isReachable, cancel);

        itemData.setMarked(marked);
        itemData.setEnabled(enabled);
        itemData.setFlagged(flagged);

        // The optional line, lineFG and lineBG values are passed as strings to dropLastWord,
        // leadingLetters and setDetail in that order.
        if (param.containsKey("line")) {
            itemData.dropLastWord(param.get("line").toString());
        }
        if (param.containsKey("lineFG")) {
            itemData.leadingLetters(param.get("lineFG").toString());
        }
        if (param.containsKey("lineBG")) {
            itemData.setDetail(param.get("lineBG").toString());
        }

        return itemData;
    }

    /**
     * Transform a raw reachability code into a textual description
     */
    private String reachabilityFromCode(String code) {
        // Bits are tested in priority order: 0x10 means not reachable, then 0x8 means reachable,
        // then 0x1 is reachable only together with 0x4, then 0x2 means reachable; with none of
        // these set the result is not reachable. Examples: 5 (0x1 and 0x4) is reachable, 3 (0x1
        // and 0x2) is not because the 0x1 branch decides, and 24 (0x10 and 0x8) is not.
        int intcode = Integer.parseInt(code);
        boolean result = true;

        if ((intcode & 0x10) == 0x10) {
            result = false;
        } else if ((intcode & 0x8) == 0x8) {
            result = true;
        } else if ((intcode & 0x1) == 0x1) {
            if ((intcode & 0x4) == 0x4) {
                result = true;
            } else {
                result = false;
            }
        } else if ((intcode & 0x2) == 0x2) {
            result = true;
        } else {
            result = false;
        }

        return result ? "reachable" : "not_reachable";
    }

    /**
     * Gathers one HIMMessage into a hashtable keyed by Integer slots 0 to 6 and adds it to the
     * newest journey's records. header, lead, display, prio and id fill slots 0 to 4 with their
     * values; global puts 1 into slot 5 whatever its value.
     */
    public void parseHimMessage(Hashtable param) {
        Hashtable himHash = new Hashtable();
        Enumeration e = param.keys();
        Hashtable labels = new Hashtable();
        Hashtable urls = new Hashtable();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) param.get(key);
            if (key.equals("header")) {
                himHash.put(0, value);
            } else if (key.equals("lead")) {
                himHash.put(1, value);
            } else if (key.equals("display")) {
                himHash.put(2, value);
            } else if (key.equals("prio")) {
                himHash.put(3, value);
            } else if (key.equals("id")) {
                himHash.put(4, value);
            } else if (key.equals("global")) {
                himHash.put(5, "1");
            } else if (key.startsWith("label")) {
                // labelN and urlN keys are paired by their suffix N, for example label2 with url2.
                labels.put(key.substring("label".length()), value);
            } else if (key.startsWith("url")) {
                urls.put(key.substring("url".length()), value);
            }
        }
        Vector links = new Vector();
        Enumeration urlKeys = urls.keys();
        // One {label, url} pair per url key; a url without a matching label gets a null label, and
        // a label without a url is dropped. Link order follows Hashtable enumeration, not the
        // suffixes.
        while (urlKeys.hasMoreElements()) {
            String urlKey = (String) urlKeys.nextElement();
            links.addElement(new String[]{(String) labels.get(urlKey), (String) urls.get(urlKey)});
        }
        // Slot 6 exists only when at least one url was found.
        if (links.size() != 0) {
            himHash.put(6, links);
        }
        // Requires an earlier accepted Journey: on an empty vector lastElement throws
        // NoSuchElementException, and after an Err element journeys is null.
        MenuItemData itemData = (MenuItemData) journeys.lastElement();
        itemData.addRecord(himHash);
    }

    public Hashtable getParsedData() {
        return extraData;
    }

    /**
     * Liest eine Stationstafelantwort ein
     */
    public RouteSet parseResponse(ConnectionRequest req, byte[] data) {
        // Parses an already fetched board response with no network access and no callback. Unlike
        // fetchViaEz it ignores errorCode and always returns a RouteSet, whose journeys are null
        // after a parse failure or an Err element.
        currentResult = new RouteSet(req, null, null, null);

        // guck dir jetzt mal an was ich da bekommen hab'
        XmlStreamParser parser = new XmlStreamParser(this);
        try {
            parser.parse(data);
        } catch (Exception e) {
            e.printStackTrace();
            journeys = null;
        }

        LocalConnections loc = new LocalConnections(req, journeys);
        currentResult.putJourney(loc);
        return currentResult;
    }
}
