/*
 * Drives one search for connections, station boards or train runs, from a ConnectionRequest to the
 * screen that shows its results. Each constructor stores the requests and settings and at once
 * calls startRequest, which hands this object as the Runnable to a SearchScreen or a WaitDialog.
 * run then resolves ambiguous stations, optionally preloads answers from the preload server and
 * records them with ConnectionSync, and finally either asks the HCI or binary direct server, loads
 * a station board, or shows the synced data. Station choices made by the user come back through
 * onStationSelected, which starts a fresh task on the same connections vector. The static helpers
 * build request URLs from numbered configuration keys, turn server error codes into dialogs, fetch
 * follow-up pages, and choose between offline, preloaded and online search in
 * startConnectionSearch.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.MarketUpdateHandler;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.SearchResultLoader;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.StationLoader;
import de.talnolor.framework.Texts;
import de.talnolor.hci.TripSearchRequestBuilder;
import de.talnolor.hci.model.HCIResult;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a connection, station board or train search request, optionally using
 * preloaded data from the server.
 */
public final class ConnectionRequestTask implements StationSelectListener, Runnable {
    /**
     * Gives access to the controller configuration and to the app that dispatches dialogs and
     * navigates; every follow-up task started from here gets the same context.
     */
    private AppContext context;
    /**
     * Screen the task returns to through the NavigateCommands of its error dialogs, and which
     * notifyCallback informs about resolved stations.
     */
    private TalnolorFragment callback;
    /**
     * Requests to search. run treats a size of 1 as a single search that may resolve stations,
     * store favorites and open the result screen; larger vectors only go through the preload loop.
     * The same vector object, with the same request objects, is handed to every follow-up task, so
     * stations replaced during a retry or a selection stay replaced.
     */
    private Vector connections;
    /**
     * Only the value 20 opens the direct HCI, binary and station board branches in run; any other
     * nonzero value is sent as the URL_P2W_KEY_OTH parameter when that key is configured.
     * startConnectionSearch passes 20, startMultiSearch passes -10 or -20.
     */
    private int requestFlags;
    /**
     * Sent as the URL_P2W_KEY_SPMO parameter of every preload URL; the single-request constructor
     * fixes it to 1, startMultiSearch uses 1 or 2, and the relation fallback in
     * startConnectionSearch uses 2.
     */
    private int pageMode;
    private String productFilter;
    /**
     * The screen or WaitDialog that runs this task. Its cancel flag is checked after each blocking
     * step, and its connection performs every fetch done by run and resolveLocation.
     */
    private CancellableRequest requestTask;
    /**
     * Stack name handed to every NavigateCommand and navigate call, so results and errors land on
     * the stack the search was started from.
     */
    private String requestId;
    /**
     * When true, an error-5 preload answer no longer re-resolves the stations, and a 100/8 answer
     * from the binary server shows an error instead of starting another task. onStationSelected
     * passes the current value on unchanged.
     */
    private boolean isRetry = false;

    /**
     * Creates a new request task for a single connection request
     */
    private ConnectionRequestTask(AppContext context, String id, SearchScreen requestTask,
                                  ConnectionRequest connection, TalnolorFragment callback, int flags) {
        // save some parameters
        this.context = context;
        // All values are stored before startRequest at the end, because startRequest hands this
        // object to a screen that later calls run, which reads them.
        this.requestId = id;
        this.callback = callback;
        this.productFilter = connection.getProducts();
        this.requestFlags = flags;
        // A single search always uses page mode 1 in the preload URL.
        this.pageMode = 1;
        this.requestTask = requestTask;

        // The single request is wrapped in a new vector, so run, onStationSelected and the retries
        // can treat both construction paths alike.
        this.connections = new Vector();
        connections.addElement(connection);

        // Starting in the constructor means that creating the object launches the search; the
        // callers in this class never keep the reference. startRequest may replace the screen
        // stored just above.
        startRequest(requestTask);
    }

    /**
     * Creates a new request task for a list of connection requests
     */
    private ConnectionRequestTask(AppContext context, String id, SearchScreen requestTask,
                                  Vector connections, TalnolorFragment callback, int flags, int pageMode, boolean isRetry) {
        // save some parameters
        this.context = context;
        this.callback = callback;
        // Only the reference is stored, so the caller's vector and this task share their request
        // objects.
        this.connections = connections;
        this.requestId = id;
        this.requestFlags = flags;
        this.pageMode = pageMode;
        this.isRetry = isRetry;
        // A null screen here lets startRequest build a result screen for a single request or fall
        // back to a WaitDialog.
        startRequest(requestTask);
    }

    /**
     * Same as the full constructor with isRetry false, for a fresh search on a given screen.
     */
    private ConnectionRequestTask(AppContext context, String id, SearchScreen requestTask,
                                  Vector connections, TalnolorFragment callback, int flags, int pageMode) {
        this(context, id, requestTask, connections, callback, flags, pageMode, false);
    }

    /**
     * Passes no screen, so startRequest decides how the task is shown; used by the retries, which
     * set isRetry.
     */
    private ConnectionRequestTask(AppContext context, String id, Vector connections, TalnolorFragment callback, int flags, int pageMode, boolean isRetry) {
        this(context, id, null, connections, callback, flags, pageMode, isRetry);
    }

    /**
     * Passes no screen and isRetry false; used by startMultiSearch and the local-connections
     * restart in run.
     */
    private ConnectionRequestTask(AppContext context, String id,
                                  Vector connections, TalnolorFragment callback, int flags, int pageMode) {
        this(context, id, null, connections, callback, flags, pageMode, false);
    }

    /**
     * Starts the request, either on a search screen or by showing a confirm dialog
     */
    private void startRequest(SearchScreen requestTask) {
        // A result screen is built here only for a single request whose server type is not 1 and
        // only when no screen was given. Its embedded search screen then runs the task, and the
        // current time is preselected. For a request type other than 0, 1 or 2 no screen is built
        // and the WaitDialog path below is taken.
        if (connections.size() == 1
                && ((ConnectionRequest) connections.elementAt(0)).getServerType() != 1
                && requestTask == null) {
            // Type 1 builds a StationBoard and runs the search on its offline notice item.
            if (((ConnectionRequest) connections.firstElement()).getType() == 1) {
                RouteSet rs = new RouteSet((ConnectionRequest) connections.firstElement(), null, null, null);
                StationBoard mask = new StationBoard(context, rs, callback);
                mask.applyTime(new TalnolorDateTime());
                requestTask = mask.getOfflineNotice();
            } else if (((ConnectionRequest) connections.firstElement()).getType() == 0) {
                RouteSet rs = new RouteSet((ConnectionRequest) connections.firstElement(), null, null, null);
                ConnectionOverview mask = new ConnectionOverview(context, rs, callback);
                mask.selectTime(new TalnolorDateTime());
                requestTask = mask.getSearchScreen();
            } else if (((ConnectionRequest) connections.firstElement()).getType() == 2) {
                RouteSet result = new RouteSet((ConnectionRequest) connections.firstElement(), null, null, null);
                TrainSearchScreen menu = new TrainSearchScreen(context, result, callback);
                requestTask = menu.getRequestItem();
            }
        }

        // The chosen screen is stored in the field before startSearch, because run reads
        // requestTask for its cancel checks and its connection.
        if (requestTask != null) {
            this.requestTask = requestTask;
            // startSearch gets this object as the Runnable to run, the callback and requestId, so
            // the screen can call run and route the result.
            requestTask.startSearch(Texts.getText("CP2W_ASK_INET"), this, callback, true, requestId);
        } else {
            // Without any screen, a WaitDialog runs the task; its NavigateCommand is built with
            // the callback as both targets, requestId and 9.
            this.requestTask = new WaitDialog(context, Texts.getText("CP2W_ASK_INET"), this,
                    new NavigateCommand(context, callback, callback, requestId, 9), 0);
            // The cast is needed because the field is declared as CancellableRequest while
            // dispatchAction is given the WaitDialog itself.
            context.getTalnolorApp().dispatchAction((WaitDialog) this.requestTask);
        }
    }

    /**
     * Starts asynchronous fetching data, called by the controlling screen
     */
    @Override
    public void run() {
        // Holds the url value of the latest accepted preload answer; it is stored with
        // ConnectionSync.addConnection for that request.
        String contextString = null;
        // Stays null for several requests until the preload loop assigns it; after the loop it
        // holds the last request the loop reached, including a skipped one.
        ConnectionRequest request = null;

        // Only single searches resolve stations. resolveStations returns true when a selection
        // screen, an error dialog or a cancel has taken over; the task ends then, and a later
        // onStationSelected starts a new one.
        if (connections.size() == 1) {
            request = (ConnectionRequest) connections.firstElement();
            if (resolveStations(request)) {
                return;
            }
            // Requests without an origin binding are stored as favorites, except those built by
            // parseSavedConnection, whose origin carries the name "-DummyStart-".
            // setCurrentScreen(null) follows each such store.
            if (request.getOriginBinding() == null
                    && !request.getStart().getName().equals("-DummyStart-")) {
                FavoritesScreen.addFavoriteConnection(context, request);
                context.getTalnolorApp().setCurrentScreen(null);
            }
        }

        // Everything below is skipped when the user cancelled while stations were being resolved.
        if (!requestTask.isCancelled()) {
            // Set when any request already has sync data; later it makes run call
            // ConnectionSync.performSync for a single request.
            boolean hasSynced = false;
            // Latest validity time among the accepted preload answers; a non-null value at the end
            // leads to the validity message instead of the sync screen.
            TalnolorDateTime maxContext = null;
            int maxQuality = Integer.MAX_VALUE;
            // Preloading runs only if it is enabled and, for a single request, the request is not
            // mode 0 and is valid. With several requests, every request goes through the preload
            // loop.
            if (context.getController().isConnectionPreloadEnabled()
                    && (request == null || request.getServerType() != 0 && request.isValid())) {
                Enumeration e = connections.elements();
                while (e.hasMoreElements()) {
                    // request is reassigned on each pass, which is why the code after the loop
                    // works with the last request reached.
                    request = (ConnectionRequest) e.nextElement();

                    // connections available offline are not requested
                    if (OfflinePlans.checkOfflineRequest(context, request)
                            && request.getType() == 0) {
                        // Only connection requests (type 0) are skipped for offline plans; a
                        // station board with offline data is still preloaded.
                        continue;
                    }

                    // check if we want to request this route
                    if (request.getType() == 0
                            && !context.getController().isConnectionPreloadEnabled()) {
                        continue;
                    }

                    // Station boards need their own preload switch in addition to the one checked
                    // before the loop.
                    if (request.getType() == 1
                            && !context.getController().isStationBoardPreloadEnabled()) {
                        continue;
                    }

                    // Already synced requests are not fetched again. Requests with isSot set are
                    // neither fetched nor counted as synced.
                    if (ConnectionSync.isSynced(context, request)) {
                        hasSynced = true;
                    } else if (!request.isSot()) {
                        // The URL is built first and the cancel flag checked right after, so a
                        // cancel stops the task before the network call.
                        ConfigResolver urlBuilder = buildRequestUrl(request);
                        if (requestTask.isCancelled()) {
                            return;
                        }
                        // read preloaded HTTP connection result
                        byte[] responseData;
                        try {
                            // applyLanguage is applied to the built URL, and fetch blocks until
                            // the bytes arrive or throws TalnolorException.
                            responseData = requestTask.getConnection().fetch(ConfigResolver.applyLanguage(context, urlBuilder.build()));
                        } catch (TalnolorException e1) {
                            // A cancelled task ends silently; otherwise the exception builds its
                            // own error dialog leading back to the callback. In both cases the
                            // whole loop ends, so later requests are not preloaded.
                            if (!requestTask.isCancelled()) {
                                context.getTalnolorApp().dispatchAction(e1.createErrorDialog(context,
                                        new NavigateCommand(context, callback, callback, 9), 0));
                            }
                            return;
                        }
                        if (requestTask.isCancelled()) {
                            return;
                        }

                        TalnolorDateTime contextTime = null;
                        // The answer is read as key-value properties. It counts as valid only when
                        // both time and url are present; time is parsed as ISO 8601 into
                        // contextTime, url becomes contextString.
                        Hashtable params = TalnolorUtils.parseProperties(responseData);
                        boolean valid;
                        if (params == null) {
                            valid = false;
                        } else if (params.containsKey("time") && params.containsKey("url")) {
                            String time = (String) params.get("time");
                            contextString = (String) params.get("url");
                            contextTime = TalnolorDateTime.parseIso8601(time);
                            valid = true;

                            // An optional q value lowers maxQuality; a value that does not parse
                            // as an int is ignored.
                            if (params.containsKey("q")) {
                                try {
                                    int quality = Integer.parseInt((String) params.get("q"));
                                    maxQuality = Math.min(maxQuality, quality);
                                } catch (Exception e1) {
                                }
                            }
                        } else {
                            valid = false;
                        }

                        // The cancel flag is checked again after parsing, so a cancel during
                        // parsing shows neither an error nor a result.
                        if (requestTask.isCancelled()) {
                            return;
                        }
                        // An invalid answer starts with the generic HTTP error title and server
                        // error text; the steps below refine the message from the error key, or
                        // from an HTML page, before it is shown.
                        if (!valid) {
                            String title = Texts.getText("CP2W_CAP_ERR_HTTP");
                            String message = Texts.getText("CP2W_ERR_SRV");
                            if (params != null && params.containsKey("error")) {
                                // Error 10 asks the user to update the app and ends the task
                                // without the error dialog.
                                int code = Integer.parseInt((String) params.get("error"));
                                if (code == 10) {
                                    MarketUpdateHandler.askForUpdate(context, new NavigateCommand(context, callback, callback, 9), 0);
                                    return;
                                } else if (code == 5 && isRetry == false) {
                                    if (connections.size() == 1) {
                                        Location2 origin = new Location2(request.getStart().getName());
                                        origin.setSelected(true);
                                        StopCache.deleteStation(context, request.getStart());
                                        if (request.getType() == 0) {
                                            Location2 target = new Location2(request.getTarget().getName());
                                            target.setSelected(true);
                                            StopCache.deleteStation(context, request.getTarget());
                                            request.setTarget(target);
                                            for (int ii = 0; ii < ConnectionOptionsScreen.viaCount; ii++) {
                                                if (request.getViaLocation(ii) != null) {
                                                    Location2 via = new Location2(request.getViaLocation(ii).getName());
                                                    via.setSelected(true);
                                                    via.setType(1);
                                                    StopCache.deleteStation(context, request.getViaLocation(ii));
                                                    request.setViaLocation(ii, via);
                                                }
                                            }
                                        } else {
                                            // For station boards the new origin gets type 1, as
                                            // the new vias do in the connection case above.
                                            origin.setType(1);
                                            if (request.getPossibleDestinations() != null && request.getPossibleDestinations()[0] != null) {
                                                Location2 via = new Location2(request.getPossibleDestinations()[0].getName());
                                                via.setType(1);
                                                via.setSelected(true);
                                                StopCache.deleteStation(context, request.getPossibleDestinations()[0]);
                                                request.setPossibleDestinations(new Location2[]{via});
                                            }
                                        }
                                        request.setStart(origin);
                                        // An existing SearchScreen is reused, so the retry runs on
                                        // the same screen; a task shown in a WaitDialog lets the
                                        // new task pick its own screen. Both retries pass isRetry
                                        // true, and the current task returns right after.
                                        if (requestTask instanceof SearchScreen) {
                                            new ConnectionRequestTask(context, requestId, (SearchScreen) requestTask, connections, callback, requestFlags, pageMode, true);
                                        } else {
                                            new ConnectionRequestTask(context, requestId, connections, callback, requestFlags, pageMode, true);
                                        }
                                        return;
                                    }
                                    // skip this request and go on with the next one
                                    continue;
                                } else if (code != 0) {
                                    // Any other nonzero code selects the localized text
                                    // TALNOLOR_SERVER_ERROR_ followed by the code, for example
                                    // TALNOLOR_SERVER_ERROR_7 for code 7; code 0 keeps the generic
                                    // text.
                                    message = Texts.getText("TALNOLOR_SERVER_ERROR_" + code);
                                }
                            } else if (responseData != null) {
                                // Without an error key, the answer is searched for an HTML title.
                                // The search runs on an upper-cased copy, so the tags match in any
                                // case, while the substring is cut from the original text.
                                // Example: for "x<title>Busy</title>" start is 1 and end is 12,
                                // and text.substring(8, 12) gives "Busy"; the 7 skips the length
                                // of "<TITLE>".
                                String text = TalnolorUtils.bytesToString(responseData);
                                String upper = text.toUpperCase();
                                int start = upper.indexOf("<TITLE>");
                                int end = upper.indexOf("</TITLE>");
                                if (start >= 0 && end >= start) {
                                    String prefix = Texts.getText("CP2W_ERR_HTTP");
                                    message = prefix + " " + text.substring(start + 7, end);
                                } else {
                                    // Without a title, the text between "<!DOCTYPE " and the
                                    // following "PUBLIC" is shown; the 10 skips the length of
                                    // "<!DOCTYPE ". If neither pattern is found, the message set
                                    // before stays.
                                    start = upper.indexOf("<!DOCTYPE ");
                                    end = upper.indexOf("PUBLIC", start);
                                    if (start >= 0 && end >= start) {
                                        String prefix = Texts.getText("CP2W_ERR_HTTP");
                                        message = prefix + " " + text.substring(start + 10, end);
                                    }
                                }
                            }

                            // A server errortext is appended on its own line, also after a
                            // code-based message.
                            if (params != null && params.containsKey("errortext")) {
                                message += "\n" + ((String) params.get("errortext"));
                            }
                            // One invalid answer ends the whole task, so requests later in the
                            // vector are not preloaded.
                            context.getTalnolorApp().dispatchAction(new MessageDialog(context,
                                    title, message, new NavigateCommand(context, callback, callback, 9), 0));
                            return;
                        }

                        /*
                         * add a new synchronization entry
                         */
                        ConnectionSync.addConnection(context, request, contextString, contextTime);
                        // Keeps the latest validity time across all requests; for example, answers
                        // valid for 30 and 90 more minutes leave the 90-minute time in maxContext.
                        if (maxContext == null || contextTime.getMillis() > maxContext.getMillis()) {
                            maxContext = contextTime;
                        }
                    }
                }
            } else {
                // With preloading off, or for an invalid or mode-0 single request, no validity
                // message is shown later.
                maxContext = null;
            }

            /*
             * now, if we're in train search mode, we do an automatic call of
             * the specific mask
             */
            if (request.getType() == 2) {
                // Train searches hand the running screen and the request time to
                // TrainSearchScreen.restartSearch; nothing after this branch runs for them.
                RouteSet result = new RouteSet(request, null, null, null);
                TrainSearchScreen menu = new TrainSearchScreen(context, result, callback);

                menu.restartSearch(requestTask, request.getRequestTime(), callback);
            } else {

                // From here request is kept only for a single search that has a request time; for
                // several requests it would be the last looped element, so it is cleared, and so
                // are single requests without a time.
                if (connections.size() != 1
                        || request.getRequestTime() == null) {
                    request = null;
                }

                /*
                 * if we got valid preloader information, show a message
                 */
                if (connections.size() == 1 && maxContext != null && request != null && request.getServerType() == 2) {
                    // For a single request of server type 2 with a preload answer, the screen
                    // shows how long the preloaded data stays valid, as a relative time between
                    // the two hint texts.
                    String validTxt = Texts.formatRelativeTime(context, maxContext);
                    String statusMessage = Texts.getText("CONN_REQ_HINT_P2W_1") + " " + validTxt
                            + " " + Texts.getText("CONN_REQ_HINT_P2W_2");
                    requestTask.setStatusText(statusMessage);
                }

                // performSync fills this buffer with its error text; a non-null buffer later means
                // that a sync was tried.
                StringBuffer errorMsg = null;
                if (hasSynced
                        && context.getController().isConnectionPreloadEnabled()
                        && request != null && request.getServerType() != 0) {
                    errorMsg = new StringBuffer();
                    // The sync uses the running screen's connection; a false result ends the task,
                    // and performSync itself is left to report the reason.
                    if (!ConnectionSync.performSync(context, requestTask.getConnection(), callback, request, errorMsg)) {
                        return;
                    }
                    // After a successful sync of a server-type-2 request, the status text shows
                    // the stored sync time instead of a preload time.
                    if (ConnectionSync.isSynced(context, request)
                            && request.getServerType() == 2) {
                        String t = ConnectionSync.getSyncTime(context, request);
                        String statusMessage = Texts.getText("CONN_REQ_HINT_P2W_1") + " " + t
                                + " " + Texts.getText("CONN_REQ_HINT_P2W_2");
                        requestTask.setStatusText(statusMessage);
                    }
                }
                // Defaults to now and is replaced by the request time when there is a request that
                // has one.
                TalnolorDateTime searchDate = new TalnolorDateTime();
                ChannelDataHolder channelData = null;
                if (request != null) {
                    searchDate = request.getRequestTime();
                    if (searchDate == null) {
                        searchDate = new TalnolorDateTime();
                    }

                    // Channel data is only loaded when the relation is valid at the search date;
                    // any failure while building it is swallowed and leaves channelData null, so
                    // the result screens run without it.
                    if (RelationList.isRelationValid(context, request, searchDate)) {
                        try {
                            channelData = new ChannelDataHolder(context, request);
                        } catch (Throwable t) {
                        }
                    }
                }

                // Requests of server type 1 never use the direct branches and go straight to the
                // sync or validity handling at the end.
                if (request != null && request.getServerType() != 1) {

                    /*
                     * include direct HCI connection support
                     */
                    if (context.getController().isHciEnabled()
                            && requestFlags == 20
                            && request.getType() == 0) {
                        // HCI search for a single connection request started with flags 20. Only a
                        // result with code 30 is shown; for every other outcome requestHci has
                        // shown a dialog or returned data that is not used here, and the task ends
                        // at the return below.
                        DirectRequestData data = requestHci(context, requestTask.getConnection(), request,
                                callback, "connection", searchDate);

                        if (data != null && data.getDirectRequestErrorCode() == 30) {
                            TripSearchResult model = new TripSearchResult(request, data, searchDate);

                            RouteSet routeSet = new RouteSet(request, model, channelData, null);

                            ConnectionOverview mask = new ConnectionOverview(context, routeSet, callback);
                            mask.selectTime(request.getRequestTime());

                            // When the request names an expected stop, the first route whose stop
                            // 1 has exactly that name is opened directly as a detail page.
                            JourneySections currentRoute = null;
                            if (request.getExpectedStop() != null) {
                                int routeCount = routeSet.getRouteCount();
                                for (int i = 0; i < routeCount; i++) {
                                    JourneySections jny = routeSet.getRouteAt(i);
                                    if (jny.getStopName(1).equals(request.getExpectedStop())) {
                                        currentRoute = jny;
                                        break;
                                    }
                                }
                            }

                            // Nothing is shown when the user has cancelled during the request.
                            if (!requestTask.isCancelled()) {
                                if (currentRoute != null) {
                                    ConnectionDetailPage detail = new ConnectionDetailPage(context, currentRoute, routeSet, mask);

                                    // The overview is pushed first, so going back from the detail
                                    // page returns to it; the detail page is then opened with the
                                    // overview as its parent.
                                    context.getTalnolorApp().pushFragment(mask,
                                            callback, "connection", 7);

                                    context.getTalnolorApp().navigate(detail, mask,
                                            "connection", 7, false);
                                    return;
                                }
                                context.getTalnolorApp().navigate(mask,
                                        callback, "connection", 7, false);
                                return;
                            }
                        }
                        // The HCI branch always ends the task, also for a null result and for a
                        // 100/8 result, which the binary branch below retries.
                        return;
                    }

                    /*
                     * include request for TALNOLOR binary connection
                     */
                    if (context.getController().isTalnolorDirectEnabled()
                            && requestFlags == 20
                            && request.getType() == 0) {
                        // The HCI branch above returns under the same three conditions, so when
                        // this line runs HCI is disabled and requestDirect always goes to
                        // requestTalnolor.
                        DirectRequestData data = requestDirect(context, requestTask.getConnection(), request,
                                callback, "connection", searchDate);
                        // Code 100 with TALNOLOR error 8 leads to one retry with freshly resolved
                        // stations. If it happens again, an error is shown.
                        if (data != null && data.getDirectRequestErrorCode() == 100
                                && data.getDirectRequestTalnolorError() == 8) {
                            // A second 100/8 in the same chain shows an error with both codes; its
                            // NavigateCommand is built with a null second target and the stack
                            // name "connection".
                            if (isRetry) {
                                context.getTalnolorApp().dispatchAction(new MessageDialog(context,
                                        Texts.getText("CAP_ERROR"),
                                        Texts.getText("TALNOLOR_SERVER_ERROR")
                                                + " (" + data.getDirectRequestErrorCode()
                                                + " " + data.getDirectRequestTalnolorError() + ")",
                                        new NavigateCommand(context, callback, null, "connection", 9), 0));
                                return;
                            }
                            // As for preload error 5, the stations are replaced by new selected
                            // locations with the old names and their cache entries deleted, so the
                            // new task resolves them again; vias get type 1.
                            Location2 origin = new Location2(request.getStart().getName());
                            origin.setSelected(true);
                            StopCache.deleteStation(context, request.getStart());
                            Location2 target = new Location2(request.getTarget().getName());
                            target.setSelected(true);
                            StopCache.deleteStation(context, request.getTarget());
                            request.setTarget(target);
                            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                                if (request.getViaLocation(i) != null) {
                                    Location2 via = new Location2(request.getViaLocation(i).getName());
                                    via.setSelected(true);
                                    via.setType(1);
                                    StopCache.deleteStation(context, request.getViaLocation(i));
                                    request.setViaLocation(i, via);
                                }
                            }
                            request.setStart(origin);
                            // The new task gets no screen, so startRequest builds one for the
                            // single request or falls back to a WaitDialog; isRetry true prevents
                            // another retry.
                            new ConnectionRequestTask(context, requestId, connections, callback, requestFlags, pageMode, true);
                            return;
                        }
                        // requestTalnolor returns data only for code 30, error 895 or a non-REK
                        // 100/8, and 100/8 was handled above, so this branch handles code-30
                        // answers.
                        if (data != null && data.getDirectRequestTalnolorError() != 895) {

                            /*
                             * start search for "local connections"
                             */
                            if (request.getStart().getName().equals("-DummyStart-")) {
                                // A stored route, recognized by its start name, is turned into a
                                // normal request: the first route of the answer gives the new
                                // start from its time label at index 0 and the new target from the
                                // arrival of its last section, each with "!" appended.
                                LocalConnections model = new LocalConnections(request, data, searchDate);
                                RouteSet routeSet = new RouteSet(request, model, channelData, null);
                                routeSet.accepts(model.getNextTrip());
                                if (routeSet.getRouteCount() > 0) {
                                    JourneySections jny = routeSet.getRouteAt(0);
                                    Location2 origin = new Location2(jny.getTimeLabel(0) + "!");
                                    origin.setSelected(true);

                                    Location2 target = new Location2(jny.getArrival(jny.getSize() - 1) + "!");
                                    target.setSelected(true);

                                    request.setStart(origin);
                                    request.setTarget(target);

                                    // The restart uses the constructor without isRetry, so a later
                                    // 100/8 may still be retried; the new start name no longer
                                    // matches, so the next run takes the normal path.
                                    new ConnectionRequestTask(context, requestId, connections, callback, requestFlags, pageMode);
                                    return;
                                }
                            }

                            /*
                             * show connections received directly from TALNOLOR
                             */
                            LocalConnections model = new LocalConnections(request, data, searchDate);
                            // The overview is built over the binary answer and moved to the
                            // model's next trip before it is shown.
                            RouteSet routeSet = new RouteSet(request, model, channelData, null);

                            ConnectionOverview mask = new ConnectionOverview(context, routeSet, callback);
                            routeSet.accepts(model.getNextTrip());
                            mask.selectTime(model.getNextTrip());

                            JourneySections currentRoute = null;
                            // The same expected-stop lookup as in the HCI branch selects a route
                            // to open as a detail page.
                            if (request.getExpectedStop() != null) {
                                int routeCount = routeSet.getRouteCount();
                                for (int i = 0; i < routeCount; i++) {
                                    JourneySections jny = routeSet.getRouteAt(i);
                                    if (jny.getStopName(1).equals(request.getExpectedStop())) {
                                        currentRoute = jny;
                                        break;
                                    }
                                }
                            }

                            if (!requestTask.isCancelled()) {
                                if (currentRoute != null) {
                                    ConnectionDetailPage detail = new ConnectionDetailPage(context, currentRoute, routeSet, mask);

                                    context.getTalnolorApp().pushFragment(mask,
                                            callback, "connection", 7);

                                    context.getTalnolorApp().navigate(detail, mask,
                                            "connection", 7, false);
                                    return;
                                }
                                context.getTalnolorApp().navigate(mask, callback,
                                        "connection", 7, false);
                            }
                            // The branch ends the task whether or not it was cancelled.
                            return;
                        }
                        // Error 895 falls back to the channel data when the relation is valid,
                        // shown at the search date; without a valid relation the user gets
                        // TALNOLOR_SERVER_ERROR_10 with both codes.
                        if (data != null && data.getDirectRequestTalnolorError() == 895) {
                            if (RelationList.isRelationValid(context, request, null)) {
                                RouteSet routeSet = new RouteSet(request, null, channelData, null);
                                ConnectionOverview mask = new ConnectionOverview(context, routeSet, callback);
                                routeSet.accepts(searchDate);
                                mask.selectTime(searchDate);
                                // This navigation passes a null parent and 9, unlike the result
                                // screens above, which pass the callback and 7.
                                context.getTalnolorApp().navigate(mask,
                                        null, "connection", 9, false);
                                return;
                            }
                            context.getTalnolorApp().dispatchAction(new MessageDialog(context,
                                    Texts.getText("CAP_ERROR"),
                                    Texts.getText("TALNOLOR_SERVER_ERROR_10")
                                            + " (" + data.getDirectRequestErrorCode()
                                            + " " + data.getDirectRequestTalnolorError() + ")",
                                    new NavigateCommand(context, callback, callback, 9), 0));
                            return;
                        }
                        // A null result means requestTalnolor has already shown a dialog or the
                        // fetch failed. Together with the branches above, every outcome of the
                        // binary branch ends the task.
                        if (data == null) {
                            return;
                        }
                    }

                    /*
                     * include direct stationboard support
                     */
                    if (context.getController().isStationBoardDirectEnabled()
                            && requestFlags == 20
                            && request.getType() == 1) {
                        // Direct station boards are loaded by StationBoard.load on the running
                        // screen, with the request time and requestId; the task ends here.
                        RouteSet routeSet = new RouteSet(request, null, channelData, null);
                        new StationBoard(context, routeSet, callback).load(requestTask,
                                request.getRequestTime(), callback, requestId);
                        return;
                    }
                }

                // Without a preload validity time the result either comes from a sync or shows the
                // sync error.
                if (maxContext == null) {
                    // The sync error text is shown only when a sync ran and left the request
                    // unsynced, or when request was cleared above.
                    if (errorMsg != null
                            && (request == null || !ConnectionSync.isSynced(context, request))) {
                        MessageDialog md = new MessageDialog(context,
                                Texts.getText("CAP_INFO"), errorMsg.toString(),
                                new NavigateCommand(context, callback, callback, requestId, 9), 0);
                        context.getTalnolorApp().dispatchAction(md);
                    } else {
                        ConnectionSync mask = new ConnectionSync(context, callback);

                        // While AppHelper.busy is set, the sync screen is shown with the REQ_SYNC
                        // title instead of being pushed onto the requestId stack.
                        if (AppHelper.busy) {
                            mask.setTitle(Texts.getText("REQ_SYNC"));
                            context.getTalnolorApp().showFragment((TalnolorFragment) mask);
                        } else {
                            context.getTalnolorApp().pushFragment(mask, callback, requestId, 7);
                        }
                    }
                } else {
                    /*
                     * show a message stating until when the preloaded data is valid
                     */
                    String validTxt = " " + Texts.formatRelativeTime(context, maxContext) + " "
                            + Texts.getText("CP2W_VALID_MSG_2");
                    // The message chooses the plural text for several requests and the singular
                    // text for one, both followed by the relative validity time.
                    String msg;
                    if (connections.size() > 1) {
                        msg = Texts.getText("CP2W_VALID_MSG_1P") + validTxt;
                    } else {
                        msg = Texts.getText("CP2W_VALID_MSG_1") + validTxt;
                    }

                    // The sync screen is built before the dialog and opened by the dialog's
                    // NavigateCommand, which also receives AppHelper.busy.
                    ConnectionSync nextScreen = new ConnectionSync(context, callback);
                    if (AppHelper.busy) {
                        nextScreen.setTitle(Texts.getText("REQ_SYNC"));
                    }

                    MessageDialog md = new MessageDialog(context,
                            Texts.getText("CAP_INFO"), msg,
                            new NavigateCommand(context, nextScreen, callback, requestId, 7,
                                    AppHelper.busy), 0);
                    context.getTalnolorApp().dispatchAction(md);
                }
            }
        }
    }

    /**
     * called from location viewer when a station has been selected
     */
    @Override
    public void onStationSelected(Location2 station, int mode) {
        // Always works on the first request, since station selection is only started for single
        // searches.
        ConnectionRequest request = (ConnectionRequest) connections.firstElement();
        // Modes: 1 sets the start, 2 the target, 700 plus an index a via, and 8 the possible
        // destination. Example: mode 702 gives 702 / 100 = 7 and sets via index 702 % 100 = 2.
        // Every mode saves the station in StopCache first.
        if (mode == 1) {
            StopCache.saveStation(context, station);
            request.setStart(station);
        } else if (mode == 2) {
            StopCache.saveStation(context, station);
            request.setTarget(station);
        } else if (mode / 100 == 7) {
            StopCache.saveStation(context, station);
            request.setViaLocation(mode % 100, station);
        } else if (mode == 8) {
            StopCache.saveStation(context, station);
            request.setPossibleDestinations(new Location2[]{station});
            // For a RequestFormScreen the target becomes a location named after the request's own
            // description once the destination is set.
            if (callback instanceof RequestFormScreen) {
                request.setTarget(new Location2(request.describe(context)));
            }
        }
        notifyCallback(station, mode);
        // A fresh task reruns the whole search on the same vector with the chosen station in
        // place; isRetry is carried over, so a retry already spent stays spent.
        new ConnectionRequestTask(context, requestId, connections, callback, requestFlags, pageMode, isRetry);
    }

    /**
     * Returns the selected Station or null, if none was selected, or an error
     * occured (i.e. the user has been presented a message dialog). This method
     * blocks!
     */
    private Location2 resolveLocation(Location2 loc, int mode) {
        // Type 98 is read before resolveCurrentLocation replaces loc; only such locations are
        // saved and reported when they come back unselected.
        boolean called = loc.getType() == 98;

        // A null result means that resolving has already been handed to another screen or failed
        // there, so the caller stops.
        loc = AppHelper.resolveCurrentLocation(context, loc, callback, requestId, this, mode);
        if (loc == null) {
            return null;
        } else if (!loc.getSelected()) {
            if (called) {
                StopCache.saveStation(context, loc);
                notifyCallback(loc, mode);
            }
            return loc;
        } else {
            // Selected locations are searched on the server; the cancel checks around the search
            // return null without any dialog.
            if (requestTask.isCancelled()) {
                return null;
            }

            Vector locationList;
            try {
                locationList = ConnectionSearch.search(context, requestTask.getConnection(), loc);
            } catch (TalnolorException e) {
                if (requestTask.isCancelled()) {
                    return null;
                }
                context.getTalnolorApp().dispatchAction(e.createErrorDialog(context,
                        new NavigateCommand(context, callback, callback, 9), 0));
                return null;
            } catch (MessageException e) {
                if (requestTask.isCancelled()) {
                    return null;
                } else if (MarketUpdateHandler.marketId.equals(e.getErrorText())) {
                    MarketUpdateHandler.askForUpdate(context, new NavigateCommand(context, callback, callback, 9), 0);
                    return null;
                }
                locationList = new Vector();
            }

            if (requestTask.isCancelled()) {
                return null;
            }
            // Exactly one match is taken directly. Zero or several matches open an
            // ItemSelectionTask with this task as listener, and resolving stops until
            // onStationSelected is called; only modes 1 and 2 get a title.
            if (locationList.size() != 1) {
                ItemSelectionTask selection = new ItemSelectionTask(context, loc, this, mode, callback, requestId);
                if (mode == 1) {
                    selection.setTitle(Texts.getText("SL_CHOOSE_STARTSTATION"));
                }
                if (mode == 2) {
                    selection.setTitle(Texts.getText("SL_CHOOSE_TARGSTATION"));
                }
                selection.setResults(locationList);
                // While AppHelper.busy is set, the selection is shown as a fragment; otherwise it
                // is opened on the requestId stack.
                if (AppHelper.busy) {
                    context.getTalnolorApp().showFragment((TalnolorFragment) selection);
                } else {
                    context.getTalnolorApp().navigate(selection, null,
                            requestId, 9, false);
                }
                return null;
            } else {
                // A single match is saved in StopCache and reported to the callback before it is
                // returned.
                loc = (Location2) locationList.firstElement();
                StopCache.saveStation(context, loc);
                notifyCallback(loc, mode);
                return loc;
            }
        }
    }

    /**
     * Forwards a resolved station to the callback using the mode numbers of that callback type.
     * Mode 1 becomes 1 for ConnectionRequestScreen but 2 for RequestFormScreen and DetailListener;
     * mode 2 and via modes go only to ConnectionRequestScreen, with 700 plus the via index rebuilt
     * from mode % 100; mode 8 becomes 4 for RequestFormScreen. The instanceof checks run in that
     * order, so only the first matching type is told.
     */
    private void notifyCallback(Location2 station, int mode) {
        if (mode == 1) {
            if (callback instanceof ConnectionRequestScreen) {
                /*
                 * try to downcast, then send the result back
                 */
                try {
                    ((ConnectionRequestScreen) callback).onStationSelected(station, 1);
                } catch (ClassCastException e) {
                }
            } else if (callback instanceof RequestFormScreen) {
                try {
                    ((RequestFormScreen) callback).onStationSelected(station, 2);
                } catch (ClassCastException e) {
                }
            } else if (callback instanceof DetailListener) {
                try {
                    ((DetailListener) callback).onStationSelected(station, 2);
                } catch (ClassCastException e) {
                }
            }
        } else if (mode == 2) {
            if (callback instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) callback).onStationSelected(station, 2);
                } catch (ClassCastException e) {
                }
            }
        } else if (mode / 100 == 7) {
            if (callback instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) callback).onStationSelected(
                            station, mode % 100 + 700);
                } catch (ClassCastException e) {
                }
            }
        } else if (mode == 8) {
            if (callback instanceof RequestFormScreen) {
                try {
                    ((RequestFormScreen) callback).onStationSelected(station, 4);
                } catch (ClassCastException e) {
                }
            }
        }
    }

    /**
     * Creates a new preloader URL request
     */
    private ConfigResolver buildRequestUrl(ConnectionRequest request) {
        // Builds the preload URL for a connection (type 0) or a station board (type 1); for any
        // other type null is returned.
        ConfigResolver urlBuilder = null;
        if (request.getType() == 0) {
            urlBuilder = new ConfigResolver(context.getController()
                    .getConfig("URL_P2W_SERVER"), context.getController()
                    .getConfig("URL_P2W_DOCUMENT"));
            urlBuilder.addDefaults(context);
            // Numbered defaults are added from URL_P2W_KEY_0 upward until the first missing index;
            // with keys 0, 1 and 3 configured, only 0 and 1 are sent.
            for (int i = 0; context.getController().hasKey(
                    "URL_P2W_KEY_" + i); i++) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_P2W_KEY_" + i), context.getController()
                        .getConfig("URL_P2W_VAL_" + i));
            }
            // An empty product string sends no product parameter.
            if (!request.getProducts().equals("")) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_P2W_KEY_PROD"), request.getProducts());
            }
            // Flags are sent only when nonzero and when the key is configured.
            if (context.getController().hasKey(
                    "URL_P2W_KEY_OTH")
                    && requestFlags != 0) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_P2W_KEY_OTH"), Integer
                        .toString(requestFlags));
            }
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_P2W_KEY_SPMO"), Integer.toString(pageMode));
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_P2W_KEY_BHF_START"), request.getStart()
                    .getSerialized());
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_P2W_KEY_BHF_ZIEL"), request.getTarget()
                    .getSerialized());
            // Via keys are numbered from 1, so via index 0 is sent under the via key with "1"
            // appended.
            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                if (request.getViaLocation(i) != null) {
                    urlBuilder.addParam(context.getController().getConfig(
                            "URL_P2W_KEY_BHF_VIA")
                            + (i + 1), request.getViaLocation(i).getSerialized());
                }
            }
            if (request.isBike()) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_P2W_KEY_BICYCLE"), context.getController()
                        .getConfig("URL_P2W_VAL_BICYCLE"));
            }
            // Direct requests send zero changes, and a positive minimum change time is sent as
            // well, both under fixed parameter names.
            if (request.isDirect()) {
                urlBuilder.addParam("REQ0HafasNoOfChanges", "0");
            }
            if (request.getMinChangeTime() > 0) {
                urlBuilder.addParam("REQ0HafasChangeTime", "" + request.getMinChangeTime());
            }

        } else if (request.getType() == 1) {
            urlBuilder = new ConfigResolver(context.getController()
                    .getConfig("URL_ABFAHRTSTAFEL_SERVER"), context
                    .getController().getConfig("URL_ABFAHRTSTAFEL_DOCUMENT"));
            urlBuilder.addDefaults(context);
            for (int i = 0; context.getController().hasKey(
                    "URL_ABFAHRTSTAFEL_KEY_" + i); i++) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_ABFAHRTSTAFEL_KEY_" + i), context.getController()
                        .getConfig("URL_ABFAHRTSTAFEL_VAL_" + i));
            }

            // Station boards send page mode and flags like connections, then the station, an
            // optional product filter prefixed with "1:", the direction and the text filter.
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_P2W_KEY_SPMO"), Integer.toString(pageMode));
            if (context.getController().hasKey(
                    "URL_P2W_KEY_OTH")
                    && requestFlags != 0) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_P2W_KEY_OTH"), Integer
                        .toString(requestFlags));
            }
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_ABFAHRTSTAFEL_STATION_KEY"), request
                    .getStart().getSerialized());
            if (!request.getProducts().equals("")) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"), "1:"
                        + request.getProducts());
            }
            if (request.getPossibleDestinations() != null) {
                // A direction whose serialized form parses as an int is sent as "A=1@L=" followed
                // by it; any other form, which makes parseInt throw, is sent unchanged.
                try {
                    Integer.parseInt(request.getPossibleDestinations()[0].getSerialized());
                    urlBuilder.addParam(context.getController().getConfig(
                            "URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), "A=1@L="
                            + request.getPossibleDestinations()[0].getSerialized());
                } catch (Exception e) {
                    urlBuilder.addParam(context.getController().getConfig(
                            "URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), request
                            .getPossibleDestinations()[0].getSerialized());
                }
            }
            if (request.getTextFilter() != null) {
                urlBuilder
                        .addParam(context.getController().getConfig(
                                "URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"), request
                                .getTextFilter());
            }

        }
        return urlBuilder;
    }

    /**
     * Resolves start, target, vias or the first possible destination through resolveLocation and
     * writes each result back into the request. It returns true when any of them could not be
     * resolved, which means another screen or dialog has taken over.
     */
    private boolean resolveStations(ConnectionRequest route) {
        boolean cancelled = false;
        // resolve origin
        if (route.getStart() == null
                || route.getStart().getName() == null
                || route.getStart().getName().length() <= 0) {
        } else {
            // An empty or missing start name is left as it is and not resolved.
            Location2 loc = resolveLocation(route.getStart(), 1);
            if (loc == null) {
                return true;
            }
            route.setStart(loc);
        }

        // Connection requests resolve the target and then each via with mode 700 plus its index;
        // if the target fails, the vias are not resolved.
        if (route.getType() == 0) {
            // resolve target
            Location2 loc = resolveLocation(route.getTarget(), 2);
            if (loc == null) {
                cancelled = true;
            } else {
                route.setTarget(loc);

                // resolve vias
                for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                    if (route.getViaLocation(i) != null) {
                        // get via station name and try to resolve ambiguity
                        loc = resolveLocation(route.getViaLocation(i), i + 700);
                        if (loc == null) {
                            return true;
                        }
                        route.setViaLocation(i, loc);
                    }
                }
            }
        } else if (route.getPossibleDestinations() != null
                && route.getPossibleDestinations().length > 0) {
            // Other request types resolve only the first possible destination, with mode 8, and
            // write it back into the same array.
            Location2 loc = resolveLocation(route.getPossibleDestinations()[0], 8);
            if (loc == null) {
                cancelled = true;
            } else {
                route.getPossibleDestinations()[0] = loc;
                // For a RequestFormScreen the target is rebuilt from the request's description
                // after the destination is resolved, as in onStationSelected.
                if (callback instanceof RequestFormScreen) {
                    route.setTarget(new Location2(route.describe(context)));
                }
            }
        }
        return cancelled;
    }

    /**
     * Adds all parameters of a first request to the binary server. A request with a REK label
     * skips stations, vias, products, time selection, bike, fast flag, time and date, and sends
     * the label with its REK defaults instead; all other parts are sent in both cases.
     */
    private static void addRequestParams(AppContext context, ConfigResolver urlBuilder, ConnectionRequest request,
                                         TalnolorDateTime requestTimeDate) {

        Location2 loc = request.getStart();

        Location2 targetLoc = request.getTarget();

        String productFilter = request.getProducts();
        String rek = request.getRekLabel();
        if (rek == null) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_BHF_START"), loc.getSerialized());
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_BHF_ZIEL"), targetLoc.getSerialized());

            /*
             * add via params if present
             */
            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                Location2 var = request.getViaLocation(i);
                if (var != null) {
                    urlBuilder.addParam(context.getController().getConfig(
                            "URL_TALNOLOR_KEY_BHF_VIA")
                            + (i + 1), var.getSerialized());
                }
            }

            if (productFilter != null
                    && !productFilter.equals("")) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_TALNOLOR_KEY_PROD"), productFilter);
            }

            /*
             * departure or arrival time selection
             */
            if (request.isDeparture()) {
                // Departure searches send the AB value, arrival searches the AN value, both under
                // the same time-selection key.
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_TALNOLOR_KEY_TIMESEL"), context.getController().getConfig(
                        "URL_TALNOLOR_VAL_AB"));
            } else {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_TALNOLOR_KEY_TIMESEL"), context.getController().getConfig(
                        "URL_TALNOLOR_VAL_AN"));
            }

            /*
             * bicycle transport
             */
            if (request.isBike()) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_TALNOLOR_KEY_BICYCLE"), context.getController().getConfig(
                        "URL_TALNOLOR_VAL_BICYCLE"));
            }

            // With the fast key configured, "1" is sent unless the request asks for cheap
            // connections, which sends "0".
            if (context.getController().hasKey(
                    "URL_TALNOLOR_KEY_FAST")) {
                if (!request.isCheapConnection()) {
                    urlBuilder.addParam(context.getController().getConfig(
                            "URL_TALNOLOR_KEY_FAST"), "1");
                } else {
                    urlBuilder.addParam(context.getController().getConfig(
                            "URL_TALNOLOR_KEY_FAST"), "0");
                }
            }
        }

        if (request.isSot()) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_SOT"), context.getController().getConfig(
                    "URL_TALNOLOR_VAL_SOT"));
        }

        if (context.getController().hasKey(
                "URL_TALNOLOR_KEY_UNSHARP")) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_UNSHARP"), request.isUnsharp() ? "1" : "0");
        }

        if (context.getController().hasKey(
                "URL_TALNOLOR_KEY_BAIM")) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_BAIM"), request.getBaim()
                    + "");
        }

        /*
         * leave out time and date parameters, if we request by REK label
         */
        if (rek == null) {
            // choose time of connection request
            StringBuffer timeString;
            // Builds "HH:MM" with hours taken modulo 24 and both parts padded to two digits.
            // Example: hhmm 905 gives 9 and 5 and so "09:05"; hhmm 2410 gives 24 % 24 = 0 and so
            // "00:10".
            int hhmm = requestTimeDate.getHhmm();
            timeString = new StringBuffer();
            if ((hhmm / 100) % 24 < 10) {
                timeString.append("0");
            }
            timeString.append((hhmm / 100) % 24);
            timeString.append(":");
            if ((hhmm % 100) < 10) {
                timeString.append("0");
            }
            timeString.append((hhmm % 100));

            // setting up values
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_TIME"), timeString.toString());

            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_DATE"), requestTimeDate
                    .formatDateFor(context));
        }

        /*
         * check if we want to request this REK base connection
         */
        if (rek != null) {
            // REK defaults come from URL_TALNOLOR_REK_KEY_0 upward, stopping at the first missing
            // index.
            urlBuilder.addParam(context.getController().getConfig("URL_TALNOLOR_KEY_REK"), rek);
            for (int i = 0; context.getController().hasKey(
                    "URL_TALNOLOR_REK_KEY_" + i); i++) {
                urlBuilder.addParam(context.getController().getConfig(
                        "URL_TALNOLOR_REK_KEY_" + i), context.getController()
                        .getConfig("URL_TALNOLOR_REK_VAL_" + i));
            }
        }

        /*
         * add TALNOLOR default values
         */
        for (int i = 0; context.getController().hasKey(
                "URL_TALNOLOR_KEY_" + i); i++) {
            urlBuilder.addParam(context.getController()
                    .getConfig("URL_TALNOLOR_KEY_" + i), context
                    .getController().getConfig("URL_TALNOLOR_VAL_" + i));
        }

        /*
         * add profile specific TALNOLOR params
         */
        for (int i = 0; request.getRequestVariant() != null
                && context.getController().hasKey(
                "URL_TALNOLOR_" + request.getRequestVariant() + "_KEY_" + i); i++) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_" + request.getRequestVariant() + "_KEY_" + i), context
                    .getController().getConfig(
                            "URL_TALNOLOR_" + request.getRequestVariant() + "_VAL_" + i));
        }

        // Disabled offers send "0" for both offer keys, and a disabled car total sends "0" for its
        // key.
        if (!request.isOffersEnabled()) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_PRDEP"), "0");
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_PRDEST"), "0");
        }

        if (!request.isCarTotalEnabled()) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_CARTOTAL"), "0");
        }

        /*
         * number of changes
         */
        if (request.isDirect() && context.getController().hasKey("URL_TALNOLOR_KEY_NRCH")) {
            urlBuilder.addParam(context.getController()
                    .getConfig("URL_TALNOLOR_KEY_NRCH"), "0");
        }
        if (request.getMinChangeTime() > 0 && context.getController().hasKey("URL_TALNOLOR_KEY_CHTIME")) {
            urlBuilder.addParam(context.getController()
                    .getConfig("URL_TALNOLOR_KEY_CHTIME"), "" + request.getMinChangeTime());
        }

        /*
         * add next / prev key if present
         */
        if (request.getContextValueB() != -1) {
            String paramValue = "O=5$A=12$B=" + request.getContextValueB() + "$";
            paramValue += "C=" + request.getContextValueC() + "$";
            paramValue += "D=" + request.getContextValueD() + "$";
            paramValue += "E=" + request.getContextLocation().getSerialized() + "$";
            StringBuffer time = new StringBuffer();
            int hhmm = request.getContextTime().getHhmm();
            if ((hhmm / 100) % 24 < 10) {
                time.append("0");
            }
            time.append((hhmm / 100) % 24).append(":");
            if ((hhmm % 100) < 10) {
                time.append("0");
            }
            paramValue += "F=00d" + time.append(hhmm % 100).toString() + ":00$";
            paramValue += "G=" + request.getContextTime().formatDateFor(context) + "$";
            urlBuilder.addParam(context.getController().getConfig("URL_TALNOLOR_KEY_CTX"),
                    paramValue);
        }

        // "start" with "1" is always the last parameter added.
        urlBuilder.addParam("start", "1");
    }

    /**
     * Requests a direct connection
     */
    public static DirectRequestData requestDirect(AppContext context, HttpRequestTask connection,
                                                  ConnectionRequest request, TalnolorFragment callback, String requestId,
                                                  TalnolorDateTime requestTimeDate) {
        // HCI takes precedence over the binary server whenever it is enabled; both return null
        // when a dialog was shown.
        if (context.getController().isHciEnabled()) {
            return requestHci(context, connection, request, callback,
                    requestId, requestTimeDate);
        } else {
            return requestTalnolor(context, connection, request, callback,
                    requestId, requestTimeDate);
        }
    }

    private static DirectRequestData requestHci(AppContext context, HttpRequestTask connection,
                                                ConnectionRequest request, TalnolorFragment callback, String requestId,
                                                TalnolorDateTime requestTimeDate) {

        HCIResult result = null;
        // The error command of every dialog below returns to the callback with a null second
        // target, on the requestId stack.
        NavigateCommand errorCommand = new NavigateCommand(context, callback, null, requestId, 9);

        TripSearchRequestBuilder cBuilder = new TripSearchRequestBuilder(context);
        ConfigResolver urlBuilder = new ConfigResolver(
                context.getController().getConfig("URL_HCI_SERVER"), context.getController().getConfig("URL_HCI_DOCUMENT"));

        // The HCI query is built from the request and time and appended after "?" to the built
        // URL.
        String params = cBuilder.buildTripSearch(request, requestTimeDate);
        // A connection that is already cancelled returns null without a fetch or dialog.
        if (!connection.isCancelled()) {
            HCIResult tmpResult;
            byte[] responseData;

            try {
                responseData = connection.fetch(ConfigResolver.applyLanguage(context, urlBuilder.build()) + "?" + params);
            } catch (TalnolorException e) {
                if (!connection.isCancelled()) {
                    context.getTalnolorApp().dispatchAction(e.createErrorDialog(context, errorCommand, 0));
                }
                return result;
            }

            /*
             * Parse connection data
             */
            try {
                // Any failure while parsing shows the SYNC_INVALID dialog and returns null.
                tmpResult = cBuilder.parseResult(responseData);
            } catch (Throwable t) {
                context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                        .getText("CAP_ERROR"), Texts.getText("SYNC_INVALID"), errorCommand, 0));
                return result;
            }

            // The checks run in this order, and the first match decides: 109/10 asks for an
            // update, error 9360 with any code shows text 8, code 119 shows SOT_ERROR_ followed by
            // the error, 40/9380 shows text 9, other code-40 answers except 895 and 101/890 show
            // text 1. Each dialog message ends with both codes in brackets.
            if (tmpResult.getDirectRequestErrorCode() == 109
                    && tmpResult.getDirectRequestTalnolorError() == 10) {
                MarketUpdateHandler.askForUpdate(context, errorCommand, 0);
            } else if (tmpResult.getDirectRequestTalnolorError() == 9360) {
                context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                        .getText("CAP_ERROR"), Texts
                        .getText("TALNOLOR_SERVER_ERROR_8")
                        + " (" + tmpResult.getDirectRequestErrorCode() + " "
                        + tmpResult.getDirectRequestTalnolorError() + ")", errorCommand, 0));
            } else if (tmpResult.getDirectRequestErrorCode() == 119) {
                MessageDialog errorDialog = new MessageDialog(context, Texts
                        .getText("CAP_ERROR"),
                        Texts
                                .getText("SOT_ERROR_"
                                        + tmpResult.getDirectRequestTalnolorError())
                                + " ("
                                + tmpResult.getDirectRequestErrorCode() + " "
                                + tmpResult.getDirectRequestTalnolorError() + ")",
                        errorCommand, 0);
                context.getTalnolorApp().dispatchAction(errorDialog);
            } else if (tmpResult.getDirectRequestErrorCode() == 40
                    && tmpResult.getDirectRequestTalnolorError() == 9380) {
                MessageDialog errorDialog = new MessageDialog(context, Texts
                        .getText("CAP_ERROR"), Texts
                        .getText("TALNOLOR_SERVER_ERROR_9")
                        + " ("
                        + tmpResult.getDirectRequestErrorCode() + " "
                        + tmpResult.getDirectRequestTalnolorError() + ")",
                        errorCommand, 0);
                context.getTalnolorApp().dispatchAction(errorDialog);
            } else if ((tmpResult.getDirectRequestErrorCode() == 40 && tmpResult
                    .getDirectRequestTalnolorError() != 895)
                    || (tmpResult.getDirectRequestErrorCode() == 101 && tmpResult
                    .getDirectRequestTalnolorError() == 890)) {
                MessageDialog errorDialog = new MessageDialog(context, Texts
                        .getText("CAP_ERROR"),
                        Texts.getText("TALNOLOR_SERVER_ERROR_1")
                                + " (" + tmpResult.getDirectRequestErrorCode()
                                + " " + tmpResult.getDirectRequestTalnolorError()
                                + ")", errorCommand, 0);
                context.getTalnolorApp().dispatchAction(errorDialog);
            } else if ((tmpResult.getDirectRequestErrorCode() == 100 && tmpResult
                    .getDirectRequestTalnolorError() == 8)
                    && request.getRekLabel() == null) {
                result = tmpResult;
            } else if (!(tmpResult.getDirectRequestErrorCode() == 30 || tmpResult
                    .getDirectRequestTalnolorError() == 895)) {
                context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                        .getText("CAP_ERROR"), Texts
                        .getText("TALNOLOR_SERVER_ERROR")
                        + " (" + tmpResult.getDirectRequestErrorCode() + " "
                        + tmpResult.getDirectRequestTalnolorError() + ")", errorCommand, 0));
            } else {
                result = tmpResult;
            }
        }
        return result;
    }

    /**
     * Same request and filter as requestHci, but for the binary server: the URL carries the
     * defaults and addRequestParams, and the answer is parsed as TalnolorBinaryData. There is no
     * cancel check before the fetch.
     */
    private static DirectRequestData requestTalnolor(AppContext context, HttpRequestTask connection,
                                                  ConnectionRequest request, TalnolorFragment callback, String requestId,
                                                  TalnolorDateTime requestTimeDate) {

        TalnolorBinaryData result = null;
        NavigateCommand errorCommand = new NavigateCommand(context, callback, null, requestId, 9);

        ConfigResolver urlBuilder = new ConfigResolver(
                context.getController().getConfig("URL_TALNOLOR_SERVER"), context.getController().getConfig("URL_TALNOLOR_DOCUMENT"));
        urlBuilder.addDefaults(context);

        /*
         * Add request params
         */
        addRequestParams(context, urlBuilder, request, requestTimeDate);

        /*
         * Request the result document
         */
        TalnolorBinaryData tmpResult;
        byte[] responseData;
        try {
            // The fetch blocks; on failure a dialog is shown only when the connection was not
            // cancelled, and null is returned either way.
            responseData = connection.fetch(ConfigResolver.applyLanguage(context, urlBuilder.build()));
        } catch (TalnolorException e) {
            if (!connection.isCancelled()) {
                context.getTalnolorApp().dispatchAction(e.createErrorDialog(context, errorCommand, 0));
            }
            return result;
        }

        /*
         * Parse connection data
         */
        try {
            tmpResult = new TalnolorBinaryData(responseData);
        } catch (Throwable t) {
            context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts.getText("SYNC_INVALID"), errorCommand, 0));
            return result;
        }

        // The error order matches requestHci, so the same codes are returned: code 30, error 895,
        // or a 100/8 answer for a request without a REK label.
        if (tmpResult.getDirectRequestErrorCode() == 109
                && tmpResult.getDirectRequestTalnolorError() == 10) {
            MarketUpdateHandler.askForUpdate(context, errorCommand, 0);
        } else if (tmpResult.getDirectRequestTalnolorError() == 9360) {
            context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts
                    .getText("TALNOLOR_SERVER_ERROR_8")
                    + " (" + tmpResult.getDirectRequestErrorCode() + " "
                    + tmpResult.getDirectRequestTalnolorError() + ")", errorCommand, 0));
        } else if (tmpResult.getDirectRequestErrorCode() == 119) {
            MessageDialog errorDialog = new MessageDialog(context, Texts
                    .getText("CAP_ERROR"),
                    Texts
                            .getText("SOT_ERROR_"
                                    + tmpResult.getDirectRequestTalnolorError())
                            + " ("
                            + tmpResult.getDirectRequestErrorCode() + " "
                            + tmpResult.getDirectRequestTalnolorError() + ")",
                    errorCommand, 0);
            context.getTalnolorApp().dispatchAction(errorDialog);
        } else if (tmpResult.getDirectRequestErrorCode() == 40
                && tmpResult.getDirectRequestTalnolorError() == 9380) {
            MessageDialog errorDialog = new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts
                    .getText("TALNOLOR_SERVER_ERROR_9")
                    + " ("
                    + tmpResult.getDirectRequestErrorCode() + " "
                    + tmpResult.getDirectRequestTalnolorError() + ")",
                    errorCommand, 0);
            context.getTalnolorApp().dispatchAction(errorDialog);
        } else if ((tmpResult.getDirectRequestErrorCode() == 40 && tmpResult
                .getDirectRequestTalnolorError() != 895)
                || (tmpResult.getDirectRequestErrorCode() == 101 && tmpResult
                .getDirectRequestTalnolorError() == 890)) {
            MessageDialog errorDialog = new MessageDialog(context, Texts
                    .getText("CAP_ERROR"),
                    Texts.getText("TALNOLOR_SERVER_ERROR_1")
                            + " (" + tmpResult.getDirectRequestErrorCode()
                            + " " + tmpResult.getDirectRequestTalnolorError()
                            + ")", errorCommand, 0);
            context.getTalnolorApp().dispatchAction(errorDialog);
        } else if ((tmpResult.getDirectRequestErrorCode() == 100 && tmpResult
                .getDirectRequestTalnolorError() == 8)
                && request.getRekLabel() == null) {
            result = tmpResult;
        } else if (tmpResult.getDirectRequestErrorCode() == 30
                || tmpResult.getDirectRequestTalnolorError() == 895) {
            result = tmpResult;
        } else {
            context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts
                    .getText("TALNOLOR_SERVER_ERROR")
                    + " (" + tmpResult.getDirectRequestErrorCode() + " "
                    + tmpResult.getDirectRequestTalnolorError() + ")", errorCommand, 0));
        }

        return result;
    }

    /**
     * This is a special flavor of requestTalnolor, which reports the received
     * data and errors to a feed callback instead of showing dialogs
     */
    public static TalnolorBinaryData sendCallbackRequest(AppContext context, FeedCallback callback,
                                                      ConnectionRequest request, TalnolorDateTime requestTimeDate) {
        // Returns the parsed data for the same codes as requestTalnolor, or null otherwise; the
        // feed callback gets the raw bytes or the fetch exception instead of any dialog.
        TalnolorBinaryData result = null;

        ConfigResolver urlBuilder = new ConfigResolver(
                context.getController().getConfig("URL_TALNOLOR_SERVER"), context.getController().getConfig("URL_TALNOLOR_DOCUMENT"));
        urlBuilder.addDefaults(context);

        /*
         * Add request params
         */
        addRequestParams(context, urlBuilder, request, requestTimeDate);

        /*
         * send the request
         */
        TalnolorBinaryData tmpResult;
        byte[] responseData;
        try {
            // The fetch uses the callback's own connection, and onData receives the bytes before
            // they are parsed.
            responseData = callback.getConnection().fetch(ConfigResolver.applyLanguage(context, urlBuilder.build()));
            callback.onData(responseData);
        } catch (TalnolorException e) {
            callback.onError(e);
            return result;
        }

        /*
         * Parse connection data
         */
        try {
            tmpResult = new TalnolorBinaryData(responseData);
        } catch (Throwable t) {
            // A parse failure is printed and returns null; the callback has already received the
            // bytes and is not told about the failure.
            t.printStackTrace();
            return result;
        }

        // The same filter as requestTalnolor, but without dialogs: data is returned only for code 30,
        // error 895, or a non-REK 100/8. The raw bytes go to the callback before they are parsed.
        if (tmpResult.getDirectRequestTalnolorError() != 9360
                && (tmpResult.getDirectRequestErrorCode() != 40
                || tmpResult.getDirectRequestTalnolorError() == 895)) {
            if ((tmpResult.getDirectRequestErrorCode() == 100 && tmpResult
                    .getDirectRequestTalnolorError() == 8)
                    && request.getRekLabel() == null) {
                result = tmpResult;
            } else if (tmpResult.getDirectRequestErrorCode() == 30
                    || tmpResult.getDirectRequestTalnolorError() == 895) {
                result = tmpResult;
            }
        }
        return result;
    }

    /**
     * Adds the session and scroll params of a follow-up TALNOLOR request
     */
    private static void addSearchParams(AppContext context, ConfigResolver urlBuilder, String route,
                                        int seq, String cont, boolean forward, boolean forceBinary) {

        /*
         * Add session params
         */
        urlBuilder.addParam(context.getController().getConfig("URL_TALNOLOR_KEY_SNAM"),
                route);
        urlBuilder.addParam(context.getController().getConfig("URL_TALNOLOR_KEY_SSEQ"),
                "" + seq);
        if (cont != null
                && context.getController().hasKey(
                "URL_TALNOLOR_KEY_LOAD")) {
            urlBuilder.addParam(context.getController().getConfig("URL_TALNOLOR_KEY_LOAD"),
                    cont);
        }
        urlBuilder.addParam(context.getController().getConfig("URL_TALNOLOR_KEY_SCROLL"),
                "" + (forward ? 1 : 2));

        /*
         * add TALNOLOR default values
         */
        for (int i = 0; context.getController().hasKey(
                "URL_TALNOLOR_KEY_" + i); i++) {
            urlBuilder.addParam(context.getController()
                    .getConfig("URL_TALNOLOR_KEY_" + i), context.getController()
                    .getConfig("URL_TALNOLOR_VAL_" + i));
        }
        // forceBinary adds the SOT key and value, which first requests send only for requests with
        // isSot set.
        if (forceBinary) {
            urlBuilder.addParam(context.getController().getConfig(
                    "URL_TALNOLOR_KEY_SOT"), context.getController().getConfig(
                    "URL_TALNOLOR_VAL_SOT"));
        }
    }

    /**
     * Requests the next page from TALNOLOR directly
     */
    public static DirectRequestData requestNextPage(AppContext context, HttpRequestTask connection,
                                                    TripModel model, String route, int seq, String cont, boolean forward,
                                                    TalnolorFragment callback, boolean forceBinary) {
        // HCI pages are derived from the model; binary pages from the session values route, seq
        // and cont.
        if (context.getController().isHciEnabled()) {
            return requestHciNextPage(context, connection, model, forward, callback, forceBinary);
        } else {
            return requestTalnolorNextPage(context, connection, route, seq, cont, forward, callback, forceBinary);
        }
    }

    /**
     * Requests the next page from the HCI server
     */
    private static DirectRequestData requestHciNextPage(AppContext context, HttpRequestTask connection, TripModel model,
                                                        boolean forward, TalnolorFragment callback, boolean forceBinary) {
        // Only TripSearchResult models can be paged through HCI; any other model returns null.
        if (!(model instanceof TripSearchResult)) {
            return null;
        }
        TripSearchResult today = (TripSearchResult) model;

        // Unlike the first-page requests, this error command carries no request id.
        NavigateCommand errorCommand = new NavigateCommand(context, callback, null, 9);

        TripSearchRequestBuilder cBuilder = new TripSearchRequestBuilder(context);
        ConfigResolver urlBuilder = new ConfigResolver(
                context.getController().getConfig("URL_HCI_SERVER"), context.getController().getConfig("URL_HCI_DOCUMENT"));

        // The follow-up query uses the model's route, its next trip and the scroll context for the
        // chosen direction.
        String params = cBuilder.buildTripSearch(today.getRoute(), model.getNextTrip(), today.getContextScroll(forward));
        if (connection.isCancelled()) {
            return null;
        }
        /*
         * Request the result document
         */
        HCIResult tmpResult;
        byte[] responseData;
        try {
            responseData = connection.fetch(ConfigResolver.applyLanguage(context, urlBuilder.build()) + "?" + params);
        } catch (TalnolorException e) {
            if (connection.isCancelled()) {
                return null;
            }
            context.getTalnolorApp().dispatchAction(e.createErrorDialog(context, errorCommand, 0));
            return null;
        }

        /*
         * Parse connection data and append it to the existing result
         */
        if (responseData != null) {
            // The first service result of the new page is merged into the existing HCIResult:
            // appended for forward paging, inserted at index 0 for backward paging. The same data
            // object is returned, now holding both pages; an empty or missing answer returns it
            // unchanged.
            tmpResult = cBuilder.parseResult(responseData);
            if (tmpResult.getSvcResL().isEmpty()) {
                return today.getData();
            }
            if (forward) {
                ((HCIResult) (today.getData())).getSvcResL().add(tmpResult.getSvcResL().get(0));
            } else {
                ((HCIResult) (today.getData())).getSvcResL().add(0, tmpResult.getSvcResL().get(0));
            }
        }
        return today.getData();
    }

    /**
     * Requests the next page from TALNOLOR directly
     */
    private static DirectRequestData requestTalnolorNextPage(AppContext context, HttpRequestTask connection, String route,
                                                          int seq, String cont, boolean forward, TalnolorFragment callback, boolean forceBinary) {
        // Without a request id in its error command, each dialog here returns to the callback on
        // the current stack.
        NavigateCommand errorCommand = new NavigateCommand(context, callback, null, 9);

        DirectRequestData result = null;

        ConfigResolver urlBuilder = new ConfigResolver(
                context.getController().getConfig("URL_TALNOLOR_SERVER"), context.getController().getConfig("URL_TALNOLOR_DOCUMENT"));
        // The session parameters from addSearchParams replace the request parameters of a first
        // request.
        urlBuilder.addDefaults(context);

        /*
         * Add request params
         */
        addSearchParams(context, urlBuilder, route, seq, cont, forward,
                forceBinary);

        /*
         * Request the result document
         */
        TalnolorBinaryData tmpResult;
        byte[] responseData;
        try {
            responseData = connection.fetch(ConfigResolver.applyLanguage(context, urlBuilder.build()));
        } catch (TalnolorException e) {
            if (connection.isCancelled()) {
                return null;
            }
            context.getTalnolorApp().dispatchAction(e.createErrorDialog(context, errorCommand, 0));
            return null;
        }

        /*
         * Parse connection data
         */
        try {
            tmpResult = new TalnolorBinaryData(responseData);
        } catch (Throwable t) {
            context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts.getText("SYNC_INVALID"), errorCommand, 0));
            return null;
        }

        // The filter is stricter than for first pages: 9360 shows text 8, every code 40 (also with
        // error 895) and 101/890 show text 1, and anything else but code 30 shows the generic
        // error. Only code-30 answers are returned.
        if (tmpResult.getDirectRequestTalnolorError() == 9360) {
            context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts
                    .getText("TALNOLOR_SERVER_ERROR_8")
                    + " (" + tmpResult.getDirectRequestErrorCode() + " "
                    + tmpResult.getDirectRequestTalnolorError() + ")", errorCommand, 0));
            tmpResult = null;
        } else if ((tmpResult.getDirectRequestErrorCode() == 40)
                || (tmpResult.getDirectRequestErrorCode() == 101 && tmpResult
                .getDirectRequestTalnolorError() == 890)) {
            MessageDialog errorDialog = new MessageDialog(context, Texts
                    .getText("CAP_ERROR"),
                    Texts.getText("TALNOLOR_SERVER_ERROR_1")
                            + " (" + tmpResult.getDirectRequestErrorCode() + " "
                            + tmpResult.getDirectRequestTalnolorError() + ")",
                    errorCommand, 0);
            context.getTalnolorApp().dispatchAction(errorDialog);
            tmpResult = null;
        } else if (tmpResult.getDirectRequestErrorCode() != 30) {
            context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                    .getText("CAP_ERROR"), Texts
                    .getText("TALNOLOR_SERVER_ERROR")
                    + " (" + tmpResult.getDirectRequestErrorCode() + " "
                    + tmpResult.getDirectRequestTalnolorError() + ")", errorCommand, 0));
            tmpResult = null;
        }

        result = tmpResult;
        return result;
    }

    /**
     * Shows the results of a search, either from offline data or from
     * preloaded channel data
     */
    static void startSearchInternal(AppContext context, ConnectionRequest route, TalnolorFragment callback, String requestId) {
        // Shows a result screen without any network request, built from offline plans or from
        // channel data.
        RouteSet result = null;
        // Offline plans are used only when offline data is enabled and the plans cover this
        // request; the favorite is then stored only for requests without an origin binding.
        if (context.getController().useOfflineData()
                && OfflinePlans.checkOfflineRequest(context, route)) {
            SearchResultLoader loader = new SearchResultLoader(route);

            if (route.getOriginBinding() == null) {
                FavoritesScreen.addFavoriteConnection(context, route);
                context.getTalnolorApp().setCurrentScreen(null);
            }

            result = new RouteSet(route, null, null, loader);
        } else {
            ChannelDataHolder channelData;
            try {
                // A failing channel-data load shows the exception message in an error dialog and
                // ends the search; on success the request is always stored as a favorite.
                channelData = new ChannelDataHolder(context, route);
            } catch (Throwable t) {
                /*
                 * show error message
                 */
                context.getTalnolorApp().dispatchAction(new MessageDialog(context, Texts
                        .getText("CAP_ERROR"), t.getMessage(),
                        new NavigateCommand(context, callback, null, 9), 0));
                return;
            }
            FavoritesScreen.addFavoriteConnection(context, route);
            result = new RouteSet(route, null, channelData, null);
        }

        // Fallback is switched on for both data sources before the screen is built.
        result.setFallbackOn(true);

        /*
         * show the screen matching the kind of request
         */
        if (route.getType() == 0) {
            ConnectionOverview mask = new ConnectionOverview(context, result, callback);
            result.accepts(route.getRequestTime());
            mask.selectTime(route.getRequestTime());

            context.getTalnolorApp().navigate(mask, callback,
                    requestId, 7, false);

        } else if (route.getType() == 1) {
            StationBoard mask = new StationBoard(context, result, callback);
            result.accepts(route.getRequestTime());
            mask.applyTime(route.getRequestTime());

            context.getTalnolorApp().navigate(mask, callback,
                    requestId, 7, false);
        } else if (route.getType() == 2) {
            TrainSearchScreen menu = new TrainSearchScreen(context, result, callback);
            result.accepts(route.getRequestTime());
            menu.updateCurrentLayout();

            context.getTalnolorApp().navigate(menu, callback,
                    requestId, 7, false);
        }

    }

    public static void startSearchWithDefaults(AppContext context, ConnectionRequest request,
                                               TalnolorFragment callback) {
        // Starts a search without a given screen, on the stack that is current when called.
        startConnectionSearch(context, request, callback, null, context.getTalnolorApp().getCurrentStackName());
    }

    /**
     * This method starts a search for the parameters stored in the connection
     * object, either online or using offline or preloaded data.
     *
     * @param route       the connection request to be fetched
     * @param callback    the calling application
     * @param requestTask the search screen to run the request on, or null
     * @param requestId   Request ID for later call
     */
    public static void startConnectionSearch(AppContext context,
                                             ConnectionRequest route, TalnolorFragment callback,
                                             SearchScreen requestTask, String requestId) {
        // The date defaults to now and is only used for the relation checks below; the request's
        // own time is not changed.
        TalnolorDateTime date = route.getRequestTime();
        if (date == null) {
            date = new TalnolorDateTime();
        }
        if (route.isSot()) {
            route.setSotRequested(true);
        }

        // Outdated relations between start and target are removed before any validity check reads
        // them.
        RelationList.deleteOutdated(context, route.getStart(), route.getTarget());

        // In offline mode, or without a network, an offline-capable app first tries StationLoader;
        // when it starts, the search is handled there.
        if (context.getController().useOfflineData()
                && (SettingsScreen.isOfflineMode(context) || !AppHelper.isNetworkConnected(context))
                && new StationLoader(context, route, callback, requestTask, requestId).start()) {
            return;
        }

        /*
         * check request mode:
         * online, offline, force-online, force-offline
         */
        if (!SettingsScreen.isOfflineMode(context)
                && (!SettingsScreen.isRealtimeAlways(context) || AppHelper.isNetworkConnected(context))
                && SettingsScreen.isRealtimeAlways(context) && !route.isForceOnline()
                || (SettingsScreen.isOfflineMode(context) || !RelationList.isRelationValid(context, route, date))
                && !OfflinePlans.checkOfflineRequest(context, route)
                || route.getServerType() == 1) {
            // hint if the user is offline and no offline data is available
            if (SettingsScreen.isOfflineMode(context)
                    && context.getController().useOfflineData()
                    && !OfflinePlans.checkOfflineRequest(context, route)
                    && route.getServerType() != 1) {
                // Offline mode without offline plans for the request only shows a hint that no
                // connections are available.
                MessageDialog dlg = new MessageDialog(context, Texts
                        .getText("CAP_HINT"), Texts
                        .getText("CORE_NO_CONNECTIONS"),
                        new NavigateCommand(context,
                                callback, null, requestId, 9), 0);
                context.getTalnolorApp().dispatchAction(dlg);
            } else {

                // When the relation is invalid at the requested time but valid now, and the
                // requested minutes lie after the current ones, the request is sent through the
                // vector constructor with flags 20 and page mode 2 instead of the single-request
                // path.
                if (!RelationList.isRelationValid(context, route, date)) {
                    TalnolorDateTime now = new TalnolorDateTime();
                    if ((now.getMinutes() < date.getMinutes())
                            && RelationList.isRelationValid(context, route, now)
                            && context.getController().hasP2wOrTalnolorServer()) {
                        Vector list = new Vector();
                        list.addElement(route);
                        new ConnectionRequestTask(context, requestId,
                                requestTask, list, callback,
                                20, 2);
                        return;
                    }

                }

                // The normal network path uses flags 20, which allows the direct branches in run,
                // and page mode 1; without any configured server only an error hint is shown.
                if (context.getController().hasP2wOrTalnolorServer()) {
                    new ConnectionRequestTask(context, requestId,
                            requestTask, route, callback,
                            20);
                } else {
                    MessageDialog dlg = new MessageDialog(context, Texts
                            .getText("CAP_HINT"),
                            Texts.getText("TALNOLOR_SERVER_ERROR_1"),
                            new NavigateCommand(context, callback, null,
                                    requestId, 9), 0);
                    context.getTalnolorApp().dispatchAction(dlg);
                }
            }
        } else {
            // Searches on stored data clear the stored-route flag before they start.
            route.setStoredRoute(false);

            /*
             * show special hint if forcing offline mode
             */
            if (!SettingsScreen.isOfflineMode(context)
                    && SettingsScreen.isRealtimeAlways(context)
                    && !AppHelper.isNetworkConnected(context)
                    && !route.isForceOnline()) {
                // The toast tells the user that offline data is used because realtime-always is
                // set but there is no network.
                context.getTalnolorApp().postMessage(Texts.getText("TOAST_FORCE_OFFLINE"), true);
            }

            /*
             * we could add a connection search task, but if we're used from a
             * form, we just replace the form
             */

            if (requestTask == null) {
                // As in startRequest, a missing screen is built from the request type, here with
                // fallback switched on, and the search runs on its embedded item.
                if (route.getType() == 1) {
                    RouteSet rs = new RouteSet(route, null, null, null);
                    rs.setFallbackOn(true);
                    StationBoard mask = new StationBoard(context, rs, callback);
                    mask.applyTime(new TalnolorDateTime());
                    requestTask = mask.getOfflineNotice();
                } else if (route.getType() == 0) {
                    RouteSet rs = new RouteSet(route, null, null, null);
                    rs.setFallbackOn(true);
                    ConnectionOverview mask = new ConnectionOverview(context, rs, callback);
                    mask.selectTime(new TalnolorDateTime());
                    requestTask = mask.getSearchScreen();
                } else if (route.getType() == 2) {
                    RouteSet rs = new RouteSet(route, null, null, null);
                    rs.setFallbackOn(true);
                    TrainSearchScreen mask = new TrainSearchScreen(context, rs, callback);
                    requestTask = mask.getRequestItem();
                }
            }

            if (requestTask != null) {
                // Here a SearchTask, not this class, runs the search on the screen or in a
                // WaitDialog.
                requestTask.startSearch(Texts.getText("CP2W_ASK_INET"), new SearchTask(context, route, callback, requestId), callback, true, requestId);
            } else {
                WaitDialog dlg = new WaitDialog(context, Texts
                        .getText("CP2W_ASK_INET"), new SearchTask(context, route, callback, requestId),
                        new NavigateCommand(context, callback, callback, requestId, 9), 0);
                context.getTalnolorApp().dispatchAction(dlg);
            }
        }
    }

    /**
     * Starts a search for several connection requests at once
     *
     * @param requestTitle    Request ID for later call
     * @param connection      the connection requests to be fetched
     * @param callback        the calling application
     * @param preserveHistory selects the request flags and page mode
     */
    public static void startMultiSearch(AppContext context, String requestTitle, Vector connection, TalnolorFragment callback,
                                        boolean preserveHistory) {
        // Neither flag value is 20, so multi searches never reach the direct branches in run;
        // their nonzero flags go into the preload URL as the URL_P2W_KEY_OTH parameter. Keeping
        // history uses -10 with page mode 2, otherwise -20 with page mode 1.
        if (preserveHistory) {
            new ConnectionRequestTask(context, requestTitle,
                    connection, callback, -10,
                    2);
        } else {
            new ConnectionRequestTask(context, requestTitle,
                    connection, callback, -20,
                    1);
        }
    }

    /**
     * Returns a connection request object for a stored route
     */
    public static ConnectionRequest parseSavedConnection(String savedConnection) {

        // Stored routes are split at the character with code 167, and only parts starting with
        // "TF$", "T$" or "W$" are kept.
        String routes[] = TalnolorUtils.split(savedConnection,
                Character.toString((char) 167));

        // These fixed names are what run checks for: "-DummyStart-" keeps the route out of the
        // favorites and starts the local-connections path.
        Location2 origin = new Location2("-DummyStart-");
        Location2 target = new Location2("-DummyEnd-");
        TalnolorDateTime date = null;

        String filteredRoute = "";

        for (int r = 0; r < routes.length; r++) {
            if (routes[r].startsWith("TF$") || routes[r].startsWith("T$")
                    || routes[r].startsWith("W$")) {
                // the date is taken from the first matching route
                if (date == null) {
                    // The date comes from the fourth "$" field of the first kept part, read as
                    // twelve digits: year from 0 to 4, month from 4 to 6 (minus 1, since Calendar
                    // months start at 0), day from 6 to 8, hour from 8 to 10, minute from 10 to
                    // 12. With no kept part, date stays null.
                    date = new TalnolorDateTime();
                    String parts[] = TalnolorUtils.split(routes[r], "$");
                    String datePart = parts[3];
                    date.setField(Calendar.YEAR, Integer.parseInt(datePart
                            .substring(0, 4)));
                    date.setField(Calendar.MONTH, Integer.parseInt(datePart
                            .substring(4, 6)) - 1);
                    date.setField(Calendar.DAY_OF_MONTH, Integer
                            .parseInt(datePart.substring(6, 8)));
                    date.setField(Calendar.HOUR_OF_DAY, Integer
                            .parseInt(datePart.substring(8, 10)));
                    date.setField(Calendar.MINUTE, Integer.parseInt(datePart
                            .substring(10, 12)));
                }

                // Kept parts are joined again with the same separator; the trailing separator is
                // cut off below, and an empty result stays empty.
                filteredRoute += routes[r] + (char) 167;
            }
        }

        if (filteredRoute.length() > 0) {
            filteredRoute = filteredRoute.substring(0,
                    filteredRoute.length() - 1);
        }

        // The request carries the fixed names, the parsed date and the filtered route data, and is
        // marked as a stored route.
        ConnectionRequest request = new ConnectionRequest(origin, target,
                date);
        request.setStoredRoute(true);
        request.setRouteData(filteredRoute, true);
        return request;

    }
}
