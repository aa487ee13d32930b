/*
 * Builds and maintains a departure or arrival board for one station. rebuildList turns the routes
 * of a RouteSet into list rows (station header, hints, paging buttons and connection rows) and
 * hands them to the TabbedScreen base; refreshRows then rewrites the time texts and applies the
 * product filter in place. In grouped mode collectRows first sorts the routes into rowCache, and
 * updateGroupedRows condenses each run of equal group ids into one row with a line of times. A
 * primary board creates one sibling with the opposite grouping mode, and the two share the product
 * filter and the product-name map. The modes are persisted as a two-digit string in the
 * "stboardmodus" record store, and a Timer aligned to the next full minute is armed while the
 * screen is shown.
 */
package de.talnolor.main;

import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.CheckableListField;
import de.talnolor.framework.ShortcutDialogPage;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.AppHelper;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Anzeige von Abfahrten bzw. Ankuenften eines Bahnhofs
 */

public class StationBoard extends de.talnolor.framework.TabbedScreen
        implements de.talnolor.framework.ActionListener, ValueListener, PageListener, StationSelectListener,
        FeedCallback, Runnable {

    /**
     * Target of page id 2 in onPageChanged. It is set only by load from its returningScreen
     * argument and stays null until a load has run.
     */
    private de.talnolor.framework.TalnolorFragment returnScreen = null;

    /**
     * The request in progress. setStatusText, isCancelled and getConnection delegate to it without
     * a null check, so it must be set while a load or a WaitDialog is running. load clears it once
     * the result is shown, and onStationSelected clears it before starting a new search.
     */
    private CancellableRequest request;
    /**
     * Time of the last rebuildList. onShowContent compares its getMinutes value with the current
     * one and refreshes the rows only when they differ.
     */
    TalnolorDateTime timestamp;
    /**
     * Title handed to navigation after a load; run passes it on unchanged, so it keeps the value
     * of the previous load call.
     */
    private String requestTitle;

    /**
     * Commands are matched by reference in onCommand, so each needs its own instance; the numeric
     * third argument is passed through to the framework unchanged.
     */
    private de.talnolor.framework.Command runsCommand = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_RUNS"),
            AppHelper.defaultIconSize, 9);
    private de.talnolor.framework.Command echtinfCommand = new de.talnolor.framework.Command(
            de.talnolor.framework.Texts.getText("CMD_ECHTINF"), de.talnolor.framework.Command.TYPE_ACTION, 7);
    private de.talnolor.framework.Command fahrplanCommand = new de.talnolor.framework.Command(
            de.talnolor.framework.Texts.getText("CMD_FAHRPLAN"), de.talnolor.framework.Command.SCREEN, 8);
    private de.talnolor.framework.Command capInfoCommand = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CAP_INFO"),
            de.talnolor.framework.Command.SCREEN, 11);
    private de.talnolor.framework.Command trainCommand = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("TRAIN_EIN"),
            AppHelper.defaultIconSize, 5);
    private de.talnolor.framework.Command shortcutCommand = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_SHORTCUT"),
            de.talnolor.framework.Command.SCREEN, 10);
    public de.talnolor.framework.Command selectStationCommand = new de.talnolor.framework.Command(
            de.talnolor.framework.Texts.getText("SELECT_STATION"), de.talnolor.framework.Command.ITEM, 12);

    private static String[] STYLE_CODES = { "BL", " L" };
    /**
     * Attached to the arrival sub-item of departureTab in the constructor. When it fires,
     * onCommand switches the request to arrivals and starts a search, or only restyles the tabs
     * when no station is set.
     */
    private de.talnolor.framework.Command depArrTabCommand = new de.talnolor.framework.Command("", de.talnolor.framework.Command.ITEM, 1);

    /**
     * Toggles the grouping fly-in on this board and on its sibling.
     */
    private de.talnolor.framework.Command groupingCommand = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_GROUPING"),
            de.talnolor.framework.Command.TYPE_ACTION, 1);
    /**
     * These three fly-in commands share an empty label and the same type, so onCommand can tell
     * them apart only by reference, never by label.
     */
    private de.talnolor.framework.Command groupTimesCommand = new de.talnolor.framework.Command("", de.talnolor.framework.Command.ITEM, 13);
    private de.talnolor.framework.Command groupingOnCommand = new de.talnolor.framework.Command("", de.talnolor.framework.Command.ITEM, 13);
    private de.talnolor.framework.Command groupingOffCommand = new de.talnolor.framework.Command("", de.talnolor.framework.Command.ITEM, 13);

    /**
     * Armed by onShowContent and onValueChanged for the start of the next full minute, and
     * cancelled in onHideContent and before onValueChanged arms a new one.
     */
    private Timer refreshTimer = null;

    /* Anzeigemodus der Zeiten
     */

    private final static int FORMAT_AT = 2;
    /**
     * boardMode is static, so a switch between FORMAT_AT and FORMAT_CA applies to every
     * StationBoard at once, including the sibling. FORMAT_CA always shows clock times, and
     * FORMAT_AT shows relative times for connections within 90 minutes of now.
     */
    private final static int FORMAT_CA = 3;
    private static int boardMode = FORMAT_CA;

    /* Gruppierungsmodus
     */
    private final static int GROUP_ON = 4;
    /**
     * Both grouping values are single digits, so they fit into the second character of the stored
     * mode string, next to the one-digit board mode.
     */
    private final static int GROUP_OFF = 5;

    /**
     * Slot 0 is replaced in the constructor by the departures or arrivals caption; rebuildList
     * resets slot 1 to an empty string on every call.
     */
    private String[] tabLabels = { de.talnolor.framework.Texts.getText("OV_SHORT"), "" };
    private String[] separatorLabels = { "BL" + "00:00", "B ZUGNAMEN", " R" };

    /* Liste der auszugebenen Verbindungen
     */
    private RouteSet board;

    /* Spaltenueberschriften
     */
    private String columnHeaders[] = null;

    /* Tabs der Kopfzeile
     */
    private ListItem[] groupButtons;

    /* Button to change between departure and arrival board
     */
    private ListItem departureTab, arrivalTab;

    /* Eingabefeld fuer Datum und Uhrzeit
     */
    private de.talnolor.framework.DateTimeField dateField;
    /**
     * Request time for the next search or local page. It is set by the refresh command and by the
     * earlier and later buttons, and run passes it to load.
     */
    private TalnolorDateTime selectedTime = null;

    /* The grouping mode
     */
    private int groupMode = -1;

    /* Nach Produkt, Zugname und Ziel sortierte Eintraege fuer die gruppierte Darstellung
     */
    private Vector rowCache;

    /* Hinweis, falls keine Verbindungen vorliegen
     */
    private de.talnolor.framework.SearchScreen offlineNotice = null;

    /* Kommando zum Bearbeiten der Favoriten
     */
    private de.talnolor.framework.Command favoriteCommand = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_FAVORITE"),
            de.talnolor.framework.Command.SCREEN, 10);
    /**
     * Created by rebuildList only when the request has a non-empty start. Stays null otherwise,
     * which is why every icon update checks it first.
     */
    private ListItem favoriteButton = null;

    /* Legt fest, ob Erreichbarkeits-Pfeile neben den Verbindungen angezeigt werden
     */
    private boolean showReachable = false;

    /* whether this is the primary StationBoard or a sibling
     */
    private StationBoard sibling;
    /**
     * False only for the sibling created by rebuildList; getProductFilter uses it to delegate to
     * the primary's filter.
     */
    private boolean isPrimary = true;

    /* the primary sibling owns the name map,
     * in this case the value is true
     */
    private boolean ownsNameMap = true;

    /* cache used to speed up a sorting step
     */
    private Hashtable<Integer, Integer> compareCache = new Hashtable<>();

    /* whether the fly-in was open when the view was hidden
     */
    private boolean filterWasOpen = false;

    /**
     * The screen given to the constructor. Back navigation and most new searches return to it, and
     * it is passed on to the sibling.
     */
    de.talnolor.framework.TalnolorFragment listScreen;

    /**
     * Line separator appended between the parts of the detail texts built by rebuildList and
     * buildEntryText.
     */
    private static final String linebreak = "<br>";

    /**
     * Product priorities selected in the fly-in. An empty vector means no filtering at all, and a
     * non-empty one hides every connection whose priority is not in it. Only the primary's
     * instance is used; it is created lazily by getProductFilter.
     */
    private Vector productFilter;

    /**
     * Constructs a new StationBoard object
     * @param hc application context
     * @param b the board to show; if null, an own board is created
     * @param list the screen to return to
     */
    public StationBoard(de.talnolor.framework.AppContext hc, RouteSet b, de.talnolor.framework.TalnolorFragment list) {
        super(hc);
        // Attaches images to four of the commands; the remaining commands are added to the menu
        // without an icon.
        AppHelper.applyIcon(echtinfCommand, new de.talnolor.framework.CachedImage(talnolorContext, "haf_action_refresh"));
        AppHelper.applyIcon(capInfoCommand, new de.talnolor.framework.CachedImage(talnolorContext, "haf_options", "PLANINFO"));
        AppHelper.applyIcon(shortcutCommand, new de.talnolor.framework.CachedImage(talnolorContext, "haf_options", "SHORTTIMETABLE"));
        AppHelper.applyIcon(groupingCommand, new de.talnolor.framework.CachedImage(talnolorContext, "haf_action_group_filter"));

        listScreen = list;
        // Without a board passed in, the screen builds a departure request with no location and
        // marks the board as its own. In that case it must call rebuildList itself at the end of
        // the constructor, since no caller will.
        boolean bEigenerBoard = false;
        if (b == null) {
            b = new RouteSet(de.talnolor.android.livemap.TrainProvider.getInstance(talnolorContext).getDepartureRequest((Location2) null), null, null, null);
            bEigenerBoard = true;
        }
        this.board = b;

        // Three column headers: the time header and the direction header both switch between
        // departure and arrival wording, and the third is the platform label.
        columnHeaders = new String[] { (board.getSettings().isDeparture() ? de.talnolor.framework.Texts.getText("OV_HEAD_AB")
                : de.talnolor.framework.Texts.getText("OV_HEAD_AN")), (board.getSettings().isDeparture() ? de.talnolor.framework.Texts.getText("OV_HEAD_DIR")
                        : de.talnolor.framework.Texts.getText("OV_HEAD_ANDIR")),
                de.talnolor.framework.Texts.getText("PLATF") };

        /* Menue zusammenstellen
         */
        addMenuItem(okCommand);
        addMenuItem(backCommand);

        /* Shortcut und Beruehrtenliste
         */
        if (!"1".equals(talnolorContext.getController().getConfig("DISABLE_SHORTCUTS")))
            addMenuItem(shortcutCommand);

        if (talnolorContext.getController().isRunsEnabled()) {
            addMenuItem(runsCommand);
        }
        // Stopover details are offered when a TR server is configured or the board carries an
        // extra source; trainCommand in onCommand then opens StopoverInfoScreen for the selected
        // row.
        if (talnolorContext.getController().hasTrServer() || b.hasExtraSource()) {
            addMenuItem(trainCommand);
        }
        // Live boards get no refresh command; every other board can reload through the WaitDialog
        // started by echtinfCommand.
        if (!b.isLiveBoard()) {
            addMenuItem(echtinfCommand);
        }
        if (talnolorContext.getController().groupedDepartures()) {
            addMenuItem(groupingCommand);
        }

        // Routes every menu selection to onCommand of this screen.
        setMenuListener(this);

        active = false;

        interactive = false;

        /* Initialisierung der Kopfzeile
         */
        tabLabels[0] = (b.getSettings().isDeparture() ? de.talnolor.framework.Texts.getText("AN_AB_ABFAHRTEN")
                : de.talnolor.framework.Texts.getText("AN_AB_ANKUNFT"));
        // The header has a single tab whose label reflects the request's departure or arrival
        // direction.
        groupButtons = new ListItem[1];
        groupButtons[0] = new ListItem(talnolorContext, TalnolorApp.sharedState, tabLabels[0]);

        setHeaderTabs(groupButtons);

        // Placeholder row with the not-found text, shown until rebuildList replaces the tabs.
        showTab(new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("OV_NOFOUND")));

        // Departure and arrival tabs appear only when ANAB_SHOW_DEP_ARR_TABS is "1";
        // updateTabLabels later relies on both objects existing.
        if ("1".equals(talnolorContext.getController().getConfig("ANAB_SHOW_DEP_ARR_TABS"))) {
            clearBackground();
            departureTab = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("DEPARTURE"));
            departureTab.setDescriptions(new String[] { "BC" });
            arrivalTab = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("ARRIVAL"));
            arrivalTab.setDescriptions(new String[] { "BC" });
            updateTabLabels();
            // The arrival tab is nested under the departure tab. Selecting it fires
            // depArrTabCommand, while selecting the departure tab itself reaches onCommand as
            // okCommand with sel == departureTab.
            departureTab.setSubItems(new ListItem[] { arrivalTab }, new de.talnolor.framework.Command[] { depArrTabCommand }, true, this);
        }
        // In combined request/response mode the station name and a date field are shown in the
        // list. The longest of the two labels sizes the date field's description column so both
        // rows line up.
        if (talnolorContext.getController().anabRequestResponseCombined()) {
            String row = TalnolorUtils
                    .longestString(new String[] { de.talnolor.framework.Texts.getText("LOC_STATION"), de.talnolor.framework.Texts.getText("AN_AB_DIRECTION") });

            dateField = new de.talnolor.framework.DateTimeField(talnolorContext, de.talnolor.framework.Texts.getText("CAL_TIMEDATE"), "inputDate", "", true, "", "",
                    this);
            // The date field's tag holds the request time; onCommand and onStationSelected read it
            // back with getTag before starting a search.
            dateField.setTag(board.getSettings().getRequestTime());

            dateField.setDescriptions(new String[] { "BL" + row + " ", "  " });
            dateField.setStyle("TA_DATE_TIME");

        }

        // groupMode starts at -1 in every new instance, so this block runs on each construction
        // when grouped departures are supported. boardMode is static and starts at FORMAT_CA.
        if ((boardMode == -1 || groupMode == -1) && talnolorContext.getController().groupedDepartures()) {
            RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "stboardmodus");
            String punkteString = store.getString("stboardmodus");
            // The stored string holds two digits, board mode first and grouping mode second; for
            // example "25" yields FORMAT_AT with GROUP_OFF. If parsing throws, the exception is
            // swallowed and any value parsed before the failure stays.
            if (punkteString != null && punkteString.length() >= 2) {
                try {
                    boardMode = Integer.parseInt(punkteString.substring(0, 1));
                    groupMode = Integer.parseInt(punkteString.substring(1, 2));
                } catch (Exception ex) {
                }
            }
        }

        /* Falls Einstellungen nicht abgerufen werden konnten, werden Defaultwerte gesetzt
         */
        if (boardMode == -1 || groupMode == -1) {
            // Fallback when no usable stored value exists: clock times without grouping.
            boardMode = FORMAT_CA;
            groupMode = GROUP_OFF;
        }

        /* Ist das der "EigenerBoard", muessen wir selbst refreshen
         */
        if (bEigenerBoard)
            rebuildList();
    }

    /**
     * Checks whether reachability markers can be shown: the board is online, the request has a journey index
     * and a journey id key is configured
     * 
     * @return whether reachability markers can be shown
     */
    private boolean hasJourneyKey() {
        // All three conditions must hold: no extra source on the board, a train number other than
        // -1 on the request, and a configured URL_EZ_KEY_JOURNEY_ID. load stores the result in
        // showReachable after each request.
        return !board.hasExtraSource() && board.getSettings().getTrainNr() != -1
                && talnolorContext.getController().getConfig("URL_EZ_KEY_JOURNEY_ID") != null;
    }

    /**
     * Rebuilds the list and selects the entry for the given time
     */
    public void applyTime(TalnolorDateTime t) {
        // Rebuilds first, then selects the tab at the index that board.findIndexAfter returns for
        // the given time.
        rebuildList();
        selectTab(board.findIndexAfter(t));
    }

    /**
     * Baut die Liste der Verbindungen neu auf
     * <br>Aktualisiert die Liste in der Basisklasse TabbedScreen
     */
    private synchronized void rebuildList() {
        // The selection index from before the rebuild is passed to showTabsAt at the end, so the
        // cursor stays at the same position.
        int oldSelIndex = getSelectedIndex();

        Vector items = new Vector();

        // Product names are collected anew while the rows are built. For a sibling this call
        // clears the primary's map, because the map is shared.
        resetProductNames();

        // Records the rebuild time that onShowContent compares against.
        timestamp = new TalnolorDateTime();
        tabLabels[1] = "";
        if (departureTab != null) {
            items.addElement(departureTab);
        }
        /* Liste der Verbindungen aufbauen
         */
        collectRows();
        // In grouped mode the loop runs over rowCache instead of the board. rowCache can be
        // shorter than the route count because collectRows leaves out routes of priority 100.
        int connectionCount = board.getRouteCount();
        boolean groupingEnabled = groupMode == GROUP_ON;

        if (groupingEnabled) {
            connectionCount = rowCache.size();
        }

        /* add sibling with the other grouping mode if there are connections and grouping is supported
         */
        if (connectionCount > 0 && talnolorContext.getController().groupedDepartures() && sibling == null) {
            // Only a board without a sibling creates one. The new board gets its sibling field
            // pointing back to this before it rebuilds, so its own rebuildList skips this branch
            // and no third board is made. The sibling uses the opposite grouping mode and
            // delegates the product filter and the name map to this board.
            sibling = new StationBoard(talnolorContext, board, listScreen);
            sibling.groupMode = groupMode == GROUP_ON ? GROUP_OFF : GROUP_ON;
            sibling.sibling = this;
            sibling.isPrimary = false;
            sibling.ownsNameMap = false;
            sibling.rebuildList();
        } else if (sibling != null && sibling.board != board) {
            // When this board's RouteSet has been replaced, for example by load, the sibling is
            // pointed at the same set and rebuilt.
            sibling.board = board;
            sibling.rebuildList();
        }

        ConnectionRequest settings = board.getSettings();
        boolean depArrDisplay = settings.isDeparture();
        ListItem stationTab = null;
        // The station header and the favorite button are built only when the request has a start
        // location that is not empty.
        if (settings.getStart() != null && !settings.getStart().isEmpty()) {
            favoriteButton = new ListItem(talnolorContext, "");
            // The favorite icon reflects whether FavoritesScreen reports this request as synced.
            if (FavoritesScreen.isConnectionSynced(talnolorContext, settings)) {
                favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "FAV"));
            } else {
                favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
            }

            // In combined mode the station row is tagged "station", so selecting it reaches
            // okCommand and opens station selection; the date field follows it.
            if (talnolorContext.getController().anabRequestResponseCombined()) {
                String stationName = "";
                if (settings.getStart() != null && settings.getStart().getName() != null)
                    stationName = settings.getStart().getName();
                ListItem stationField = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("LOC_STATION"), stationName);
                stationField.setStyle("TA_INFOBOX");
                stationField.setSelection("station");
                items.addElement(stationField);
                items.addElement(dateField);
            } else {
                // The second argument is true when the departure and arrival tabs are shown; an
                // empty result means no info row is added.
                String capInfoStr = settings.describe(talnolorContext, "1".equals(talnolorContext.getController().getConfig("ANAB_SHOW_DEP_ARR_TABS")));

                ListItem infos[] = new ListItem[0];
                if (capInfoStr.length() > 0) {
                    ListItem infoTab = new ListItem(talnolorContext, capInfoStr);
                    infoTab.setDescriptions(new String[] { "  " });
                    infoTab.setTextSize(7);
                    infos = new ListItem[] { infoTab };
                }

                stationTab = new ListItem(talnolorContext, settings.getStart().getName(), null, " B");
                stationTab.setIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_map", "STATION"));

                de.talnolor.framework.TableRowLayout stationInfo;
                // With a text filter on the request, the favorite button and its command are left
                // out of the header row.
                if (board.getSettings().getTextFilter() == null)
                    stationInfo = new de.talnolor.framework.TableRowLayout(talnolorContext, new ListItem[] { stationTab, favoriteButton }, infos, favoriteCommand, this);
                else
                    stationInfo = new de.talnolor.framework.TableRowLayout(talnolorContext, new ListItem[] { stationTab }, infos, null, this);
                stationInfo.setStyle("TA_INFOBOX");
                stationInfo.setSelection("no select");

                items.addElement(stationInfo);
            }
        }

        /* Offline-Hinweis, falls noetig
         */
        ListItem offlineTab;
        // The separator shows the OFFLINE caption only for boards with an extra source. It is
        // added for those boards and in grouped mode, where it has an empty caption.
        if (board.hasExtraSource()) {
            offlineTab = new ListItem(talnolorContext, "- " + de.talnolor.framework.Texts.getText("OFFLINE") + " -");
        } else {
            offlineTab = new ListItem(talnolorContext, "");
        }

        offlineTab.setExpandText(true);
        offlineTab.setDescriptions(new String[] { " L" });

        offlineTab.setSelection("no select");
        offlineTab.setStyle("TA_SEPARATOR");
        
        if (board.hasExtraSource() || groupingEnabled) {
            items.addElement(offlineTab);
        }
        /* Falls keine Verbindungen aus dem Server empfangen wurden,
         * ggf. Hinweis und Offline-Knopf zeigen
         */
        if (board.getSourceFrame() == null && !board.hasCurrentJourney() && !board.isLiveBoard()) {
            // Shown when the board has no source frame, no current journey and is not live. The
            // notice is created once and reused across rebuilds, so its state survives them.
            if (offlineNotice == null) {
                offlineNotice = new de.talnolor.framework.SearchScreen(talnolorContext, null, null, "");
            }
            offlineNotice.setParentPage(this);
            offlineNotice.setSelection("no select");
            items.addElement(offlineNotice);

            /* Schalter einblenden, um auf offline-Tabelle umzuschalten
             */
            if (!board.hasExtraSource() && (RelationList.isRelationValid(talnolorContext, settings, null) || de.talnolor.framework.OfflinePlans.checkOfflineRequest(talnolorContext, settings))) {
                // The switch to the offline table appears only for boards without an extra source,
                // and only when a valid relation or an offline plan exists for the request. Its
                // "offline" selection is handled under okCommand.
                ListItem offlineButton = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("OFFLINE"));

                offlineButton.setIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "CARD"));
                offlineButton.setSelection("offline");
                offlineButton.setSelectable(false);
                offlineButton.setFocusable(false);
                offlineButton.setStyle("TA_BUTTON_TYPE2");
                offlineButton.setButtonStyle(true);
                items.addElement(offlineButton);
            }
            
        }

        /* Legende
         */
        if (connectionCount > 0) {
            // The remarks legend is built from the first route of the board, even in grouped mode.
            ConnectionOverview.addRemarks(talnolorContext, board.getRouteAt(0), items);
        }

        /* Vorher-Feld einblenden, wenn noetig
         */
        if (!board.hasCurrentJourney() && connectionCount > 0 && !board.isLiveBoard()) {
            // The earlier button appears only when there is no current journey, at least one row
            // and the board is not live; onCommand handles it under the "before" selection.
            ListItem earlier = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "EALIER"),
                    de.talnolor.framework.Texts.getText("ANAB_BEFORE"));
            earlier.setSelection("before");
            earlier.setStyle("TA_UP_DOWN");
            items.addElement(earlier);
        }

        /* Verbindungen nacheinander anzeigen.
         */
        /* true, wenn das Datum der ersten Verbindung in der Kopfzeile steht
         */
        boolean dateInHeader = false;
        /* Fuer gruppierte Abfahrten: Produktprioritaet der vorherigen Gruppe
         */
        int prevConnectionProdPriority = -1;

        // i also moves inside the body: in grouped mode it jumps over the remaining entries of a
        // group, so a single row is produced for each run of equal group ids. inConv counts rows
        // since the last group caption and drives both the TOP/MEMBER/LAST choice and the
        // alternating style flag.
        for (int i = 0, inConv = 0; i < connectionCount;) {
            JourneySections con = null;

            if (!groupingEnabled || rowCache == null) {
                con = board.getRouteAt(i);
            } else {
                // Slot 0 of a rowCache entry is the connection; see collectRows for the other
                // slots.
                con = (JourneySections) ((Object[]) rowCache.elementAt(i))[0];
            }

            /* Tag der ersten Verbindung in Kopfzeile schreiben
             */
            if (!dateInHeader) {
                // Only the first connection's day goes into the header. The offset is converted
                // with fromDaysSince1980, and an offset of 0 adds no subtitle.
                int base = con.getDayOffset();
                if (stationTab != null && base != 0)
                    stationTab.setSubtitle(de.talnolor.framework.Texts.formatDate(talnolorContext, TalnolorDateTime.fromDaysSince1980(base)));
                dateInHeader = true;
            }

            if (groupingEnabled && rowCache != null) {
                // Slot 1 holds the product priority. A change from the previous row's priority
                // closes the previous block and opens a new caption.
                int connectionProdPriority = ((Integer) ((Object[]) rowCache.elementAt(i))[1]).intValue();
                if (prevConnectionProdPriority != connectionProdPriority) {
                    try {
                        // close previous
                        if (items.size() > 0 && i > 0) {
                            // Before a new caption the previous row is restyled as closing its
                            // block: ALONE when it was the only row since the last caption (inConv
                            // 1), LAST otherwise. The flag uses the parity of that row's position
                            // inside the block.
                            if (inConv == 1) {
                                 ((ListItem) items
                                        .elementAt(items.size() - 1)).applyStyle(
                                        depArrDisplay ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", 
                                                (inConv - 1) % 2 == 0);
                            } else {
                                ((ListItem) items.elementAt(items.size() - 1)).applyStyle(
                                        depArrDisplay ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", 
                                                (inConv - 1) % 2 == 0);
                            }
                        }

                        // Reset so the first row after the new caption counts as position 0 and
                        // gets a TOP or ALONE style.
                        inConv = 0;

                        String line = con.getDeparture(0);
                        String lineSuffix = "";
                        if (!TalnolorUtils.hasNoText(talnolorContext, con, 0)) {
                            lineSuffix = con.getCompactName(0);
                        }

                        JourneySections headCon = con;
                        // When the line text is non-empty and the compact name has a space after
                        // its first character, the caption is built from a placeholder
                        // MenuItemData carrying only that compact name, instead of from the
                        // connection itself.
                        if (line != null && line.length() > 0 && lineSuffix != null && lineSuffix.indexOf(' ') > 0) {
                            headCon = new MenuItemData("", "", lineSuffix, "", 0, 0, 0, "", 0, "", "", null, "", "",
                                    "", 0, 0, "", "", "", false);
                        }

                        ListItem lineHead = new ListItem(talnolorContext, TalnolorUtils.productImage(talnolorContext, headCon, 0),
                                TalnolorUtils.productClassName(talnolorContext, headCon, 0));
                        // The caption is tagged with its connection so updateGroupedRows can hide
                        // captions whose product priority is filtered out.
                        lineHead.setTag(headCon);
                        lineHead.setSelection("grptit");
                        lineHead.setSelectable(false);
                        lineHead.setStyle("TA_ANAB_GROUP_CAPTION");
                        items.addElement(lineHead);

                        inConv = 0;
                    } catch (Exception exx) {
                    }
                }
                prevConnectionProdPriority = connectionProdPriority;
            }

            /* Produktsymbol
             */
            de.talnolor.framework.CachedImage productSymbol[] = null;
            // The symbol array is dropped when the image is broken. Any exception while loading it
            // is swallowed and also leaves the row without a symbol.
            try {
                productSymbol = new de.talnolor.framework.CachedImage[1];
                productSymbol[0] = TalnolorUtils.productImage(talnolorContext, con, 0);
                if (productSymbol[0].isBroken()) {
                    productSymbol = null;
                }
            } catch (Exception ex) {
            }

            /* Zielbahnhof
             */
            String dest = con.getDirection(0);
            String line = "";
            if (!TalnolorUtils.hasNoText(talnolorContext, con, 0)) {
                line = con.getCompactName(0);
            }
            // The planned time is always shown in slot 0 of the row texts.
            String plannedTime = de.talnolor.framework.Texts.formatClockShort(con.getTimeMinutes(0));

            // Fahrplan: Abfahrtszeit + dazugehoerende Daten
            StringBuffer timeTxt = new StringBuffer();
            // Six text slots in parallel arrays of colours and sizes. Slot 0 carries the time,
            // slot 1 the delay and slot 4 the platform; the others keep the defaults.
            int timeTxtCols[] = new int[] { de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT,
                    de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT,
                    de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT };
            int timeTxtSize[] = new int[] { de.talnolor.framework.Styles.SIZE_DEFAULT, de.talnolor.framework.Styles.SIZE_DEFAULT,
                    de.talnolor.framework.Styles.SIZE_DEFAULT, de.talnolor.framework.Styles.SIZE_DEFAULT,
                    de.talnolor.framework.Styles.SIZE_DEFAULT, de.talnolor.framework.Styles.SIZE_DEFAULT };

            String rtText[] = new String[] { "BR" + "00:00", " R" + TalnolorUtils.formatTimeOffset(-1, -1, true, true), "B ", "  ", "  ", "  " };
            String timeExports[] = new String[] { null, null, null, null, null, null };
            timeExports[0] = plannedTime;

            // Slot 1 starts with DELAY_NONE in both arrays and is upgraded below only when a
            // second time is known.
            timeTxtCols[1] = de.talnolor.framework.Styles.DELAY_NONE;
            timeTxtSize[1] = de.talnolor.framework.Styles.DELAY_NONE;
            timeTxt.append((board.getSettings().isDeparture() ? de.talnolor.framework.Texts.getText("OV_HEAD_AB") : de.talnolor.framework.Texts.getText("OV_HEAD_AN"))).append(" ").append(plannedTime);

            // Verspaetung: Wenn noetig, Verspaetung anzeigen
            boolean cancel = false;
            if (con.isEmpty()) {
                // When isEmpty() holds, getIndexAt may give a second time. Its minutesDifference
                // to the planned minutes is the delay, and delayStateFor maps that delay to HIGH
                // or LOW for slot 1; any other result keeps DELAY_NONE.
                int timeIndex = con.getIndexAt(0, board.getSettings().isDeparture());
                if (timeIndex >= 0) {
                    int depDelay = TalnolorUtils.minutesDifference(timeIndex, con.getTimeMinutes(0));
                    depDelay = TalnolorUtils.identity(depDelay);
                    if (TalnolorUtils.delayStateFor(depDelay, true) == de.talnolor.framework.Styles.DELAY_HIGH) {
                        timeTxtCols[1] = de.talnolor.framework.Styles.DELAY_HIGH;
                        timeTxtSize[1] = de.talnolor.framework.Styles.DELAY_HIGH;
                    } else if (TalnolorUtils.delayStateFor(depDelay, true) == de.talnolor.framework.Styles.DELAY_LOW) {
                        timeTxtCols[1] = de.talnolor.framework.Styles.DELAY_LOW;
                        timeTxtSize[1] = de.talnolor.framework.Styles.DELAY_LOW;
                    }
                    int plannedTime2 = con.getTimeMinutes(0);

                    // A negative delay is appended as it stands, e.g. "-2"; zero or more gets a
                    // plus sign, e.g. "+0" or "+5".
                    if (depDelay < 0) {
                        timeTxt.append(" ").append(depDelay).append("  ");
                    } else {
                        timeTxt.append(" +").append(depDelay).append("  ");
                    }

                    timeExports[1] = TalnolorUtils.formatTimeOffset(plannedTime2, depDelay, false, false);

                }

                /* Icon and text for canceled trains
                 */
                if (con.getKind() == -2) {
                    // Kind -2 is handled as a cancellation: slot 0 gets the CANCELLED style and an
                    // "SR" suffix, a RT_CANCEL child row is added, and the message rows below are
                    // skipped.
                    timeTxtCols[0] = de.talnolor.framework.Styles.CANCELLED;
                    timeTxtSize[0] = de.talnolor.framework.Styles.CANCELLED;
                    rtText[0] = "SR" + "00:00";
                    cancel = true;
                }
            }
            timeTxt.append(" ").append(con.getCategory(0)).append(linebreak);

            Vector members = new Vector();

            if (cancel) {
                ListItem rtC = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("RT_CANCEL"));

                rtC.setColors(new int[] { de.talnolor.framework.Styles.DELAY_HIGH });
                rtC.setExpandText(true);
                rtC.setDescriptions(new String[] { " L" });
                rtC.setSelection("alignundermainarea");
                rtC.setIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_rt", "cancel"));

                members.addElement(rtC);
            }

            /* Gruener Pfeil, falls Verbindung erreicht werden kann
             */
            if (showReachable && con.getStatus(-1) != null) {
                // An arrow child row is added only when reachability markers are on and the
                // connection has a status; the image is chosen by that status string.
                ListItem reachable = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_reachable", con.getStatus(-1), 3, false), "");
                reachable.setExpandText(true);
                reachable.setDescriptions(new String[] { " L" });
                reachable.setSelection("alignundermainarea");
                members.addElement(reachable);
            }

            // wenn Zug nicht ganz ausgefallen: evtl. Texte zeigen
            if (con.isEmpty() && !cancel) {
                // Follows the chain returned by getCost starting from 0; a result of 0 means no
                // further entry. The first entry gives the row's icon and text. Later entries with
                // the same trimmed text are skipped, and the first entry with different text
                // replaces the row with a generic multiple-messages row. Example: a chain 4, 7, 0
                // where entry 7 repeats the text of entry 4 keeps the single message; a different
                // text at entry 7 switches to the generic row.
                int ji = con.getCost(0, false);
                if (ji != 0) {

                    String msgTxt = con.getColor(ji);
                    // The icon is named by getColor of the entry and falls back to "him" when no
                    // such image exists.
                    de.talnolor.framework.CachedImage icon = new de.talnolor.framework.CachedImage(talnolorContext, "haf_rt", msgTxt);
                    if (icon.isBroken()) {
                        icon = new de.talnolor.framework.CachedImage(talnolorContext, "haf_rt", "him");
                    }
                    String text1 = con.getOperator(ji).trim();
                    ListItem rt = new ListItem(talnolorContext, icon, text1);

                    rt.setDescriptions(new String[] { " L" });
                    rt.setExpandText(true);
                    rt.setSelection("alignundermainarea");

                    do {
                        ji = con.getCost(ji, false);
                        if (ji != 0 && con.getOperator(ji).trim().equals(text1))
                            continue;
                        if (ji != 0) // more then one messages?
                        {
                            icon = new de.talnolor.framework.CachedImage(talnolorContext, "haf_rt", "him");
                            rt = new ListItem(talnolorContext, icon, de.talnolor.framework.Texts.getText("HIM_OV_MULTIPLE_MESSAGES"));
                        }
                        rt.setDescriptions(new String[] { " L" });
                        rt.setExpandText(true);
                        rt.setSelection("alignundermainarea");
                        break;
                    } while (true);

                    members.addElement(rt);
                }
            }

            // Gleis anzeigen
            if (con.isEmpty() && !con.getTextFor(0, true).equals("---")) {
                // A changed value here colours the platform slot (4) with DELAY_HIGH.
                if (con.isChanged(0, false)) {
                    timeTxtCols[4] = de.talnolor.framework.Styles.DELAY_HIGH;
                    timeTxtSize[4] = de.talnolor.framework.Styles.DELAY_HIGH;
                }

                // The value from getTextFor takes precedence over getPlatform; "---" means no
                // value throughout this method.
                timeExports[4] = con.getTextFor(0, true).trim();
                timeTxt.append(de.talnolor.framework.Texts.getText("CAL_HEUTE") + " " + de.talnolor.framework.Texts.getText("PLATF") + " ").append(con.getTextFor(0, true).trim()).append(linebreak);
            } else if (!con.getPlatform(0).equals("---")) {
                timeExports[4] = con.getPlatform(0);
                timeTxt.append(de.talnolor.framework.Texts.getText("PLATF") + " ").append(con.getPlatform(0)).append(linebreak);
            }

            if (con.getLabelText() != null && !con.getLabelText().equals("---")) {
                timeTxt.append(con.getLabelText()).append(linebreak);
            }

            // The operator line is shown only when the controller enables it. Each pass of the
            // loop deletes one character of the first double space, so "A   B" becomes "A B" after
            // two passes.
            String opInfo = con.getOperator(0);
            String operatorText;
            if (opInfo != null && talnolorContext.getController().showOperator()) {
                StringBuffer opStr = new StringBuffer(opInfo);
                while (opStr.toString().indexOf("  ") != -1)
                    opStr.deleteCharAt(opStr.toString().indexOf("  "));
                operatorText = opStr.toString().trim();
                timeTxt.append(linebreak + opStr.toString().trim() + linebreak);
            } else {
                operatorText = "";
            }
            // The arrow points right for departure boards and left for arrival boards.
            String arrowLeft = String.valueOf('\u2192');
            if (!board.getSettings().isDeparture()) {
                arrowLeft = String.valueOf('\u2190');
            }

            // The main line becomes "name arrow destination", for example "X 1 → Y"; an empty name
            // leaves just the arrow and the destination.
            if (line.length() != 0)
                line = line + " ";
            if (!dest.equals("---")) {
                line = line + arrowLeft + " " + dest;
            } else if (!con.getDirection(0).equals("---")) {
                line = line + arrowLeft + " " + con.getDirection(0);
            }

            // Only the first product key seen for each priority is kept. The TreeMap orders the
            // fly-in's product buttons by ascending priority.
            int prodPriority = Integer.valueOf(TalnolorUtils.productPriority(talnolorContext, con, 0));
            if (!getProductNames().keySet().contains(prodPriority)) {
                getProductNames().put(prodPriority, TalnolorUtils.productKey(talnolorContext, con, 0));
            }

            de.talnolor.framework.TrainLineItem ca = new de.talnolor.framework.TrainLineItem(talnolorContext, line);

            if (productSymbol != null) {
                de.talnolor.framework.CachedImage[] img = ca.getIcons();
                // The product symbol goes into icon slot 0 in grouped mode and slot 2 otherwise.
                img[(groupingEnabled ? 0 : 2)] = productSymbol[0];
                ca.setIcons2(img);
            }

            if (operatorText.length() > 0)
                ca.setSubtitle(operatorText);
            ca.setDetailText(timeTxt.toString());

            // First row after a caption that is also the last row overall is ALONE, first is TOP,
            // last overall is LAST, and everything else is MEMBER. The flag is the parity of
            // inConv.
            if (inConv == 0 && i == connectionCount - 1) {
                ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", inConv % 2 == 0);
            } else if (inConv == 0) {
                ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_TOP" : "TA_ANAB_ARR_TOP", inConv % 2 == 0);
            } else if (i == connectionCount - 1) {
                ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", inConv % 2 == 0);
            } else {
                ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_MEMBER" : "TA_ANAB_ARR_MEMBER", inConv % 2 == 0);
            }

            ca.setLayoutMode(1);
            ca.setSelection("con");

            ca.setDetailText(timeTxt.toString());
            ca.setTag(con);

            if (members.size() != 0) {
                ListItem[] all = new ListItem[members.size()];
                members.copyInto(all);
                ca.setChildren(all);
            }

            ca.setTextColors(timeTxtCols);
            ca.setTextSizes(timeTxtSize);
            ca.setTextsAndSuffixes(timeExports, rtText);

            if (groupingEnabled && rowCache != null) {
                timeExports[0] = null;
                timeExports[1] = null;
            }
            items.addElement(ca);

            /* go deep to close previous */
            if (groupingEnabled && rowCache != null) {
                // Looks ahead through the entries after i. A change of product priority closes
                // this row's block. A change of group id ends the look-ahead. Reaching the end of
                // the list inside the same group also closes the block. Each matching entry moves
                // i forward. Example: entries 0 and 1 in group G and entry 2 in group H, starting
                // at i = 0: m = 1 sets i to 1, m = 2 breaks, and i++ continues at 2.
                Integer toplevelGroupID = (Integer) ((Object[]) rowCache.elementAt(i))[2];
                Integer prodPriorityCompare = (Integer) ((Object[]) rowCache.elementAt(i))[1];
                for (int m = i + 1; m < connectionCount; m++) {
                    if (!prodPriorityCompare.equals((Integer) ((Object[]) rowCache.elementAt(m))[1])) {
                        if (inConv == 0) {
                            ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", 
                                    inConv % 2 == 0);
                        } else {
                            ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", 
                                    inConv % 2 == 0);
                        }
                    }

                    /* if the toplevelIDs are not equal, there must be a non equal group
                     */
                    if (!toplevelGroupID.equals((Integer) ((Object[]) rowCache.elementAt(m))[2])) {
                        break;
                    }
                    /* at the end of the list the row closes the group */
                    if (m == connectionCount - 1) {
                        if (inConv == 0) {
                            ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", 
                                    inConv % 2 == 0);
                        } else {
                            ca.applyStyle(depArrDisplay ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", 
                                    inConv % 2 == 0);
                        }
                    }
                    /* skip the connections of the same group */
                    i = m;
                }
            }
            // Moves past the row just built, or past the last entry of its group in grouped mode.
            i++;
            inConv++;
        }

        // The later button appears whenever there is at least one row; onCommand handles it under
        // the "after" selection.
        if (connectionCount != 0) {
            ListItem later = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "LATER"),
                    (board.getSettings().isDeparture() ? de.talnolor.framework.Texts.getText("AB_AFTER") : de.talnolor.framework.Texts.getText("AN_AFTER")));
            later.setSelection("after");
            later.setStyle("TA_UP_DOWN");
            items.addElement(later);
        }

        // With a P2W server, at most one of three blocks is added. The first offers a sync when
        // offline sync is possible, no relation or offline plan exists and a current journey is
        // present. The second offers an update for an offline frame without a current journey. The
        // third shows a not-possible notice when runs are enabled and no relation exists.
        if (talnolorContext.getController().hasP2wServer()) {
            if (settings.canSyncOffline() && !RelationList.isRelationValid(talnolorContext, settings, null) && board.hasCurrentJourney()
                    && !de.talnolor.framework.OfflinePlans.checkOfflineRequest(talnolorContext, settings)) {
                ListItem offlineTab2 = new ListItem(talnolorContext, "");

                offlineTab2.setSelection("no select");
                offlineTab2.setStyle("TA_SEPARATOR");
                items.addElement(offlineTab2);

                ListItem syncButton = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "STATION_SYNC"),
                        de.talnolor.framework.Texts.getText("CALL_P2W"));
                syncButton.setSelection("p2w");
                syncButton.setStyle("TA_BUTTON_TYPE2");
                items.addElement(syncButton);
            }

            else if (settings.canSyncOffline() && !board.hasCurrentJourney() && board.getSourceFrame() != null) {
                ListItem offlineTab3 = new ListItem(talnolorContext, "");

                offlineTab3.setSelection("no select");
                offlineTab3.setStyle("TA_SEPARATOR");
                items.addElement(offlineTab3);

                ListItem syncButton = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "STATION_CARD"),
                        de.talnolor.framework.Texts.getText("CALL_P2W_UPDATE"));
                syncButton.setSelection("p2w");
                syncButton.setStyle("TA_BUTTON_TYPE2");
                items.addElement(syncButton);

            } else if (talnolorContext.getController().isRunsEnabled() && !RelationList.isRelationValid(talnolorContext, settings, null) && board.hasCurrentJourney()) {
                ListItem offlineTab4 = new ListItem(talnolorContext, "");

                offlineTab4.setSelection("no select");
                offlineTab4.setStyle("TA_SEPARATOR");
                items.addElement(offlineTab4);

                ListItem syncButton = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("P2W_NOT_POSSIBLE"));
                syncButton.setSelection("no select");
                syncButton.setDescriptions(new String[] { " L" });
                syncButton.setStyle("TA_LIST_INFO");

                items.addElement(syncButton);
            }
        }

        // The not-found row appears when data has arrived (frame, current journey or live board)
        // but contains no routes.
        if (((board.getSourceFrame() != null) || board.hasCurrentJourney() || board.isLiveBoard()) && board.getRouteCount() == 0) {

            ListItem noRoutes = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("OV_NOFOUND"));
            noRoutes.setStyle("TA_EMPTY");
            items.addElement(noRoutes);
        }

        /* Optional: Zeige Legende fuer Pfeile
         */
        if (showReachable) {
            ListItem offlineTab5 = new ListItem(talnolorContext, "");

            offlineTab5.setSelection("no select");
            offlineTab5.setStyle("TA_SEPARATOR");
            items.addElement(offlineTab5);

            ListItem legend = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_reachable", "reachable", 3, false),
                    de.talnolor.framework.Texts.getText("LEGEND_GREEN"));
            legend.setStyle("FAV_LEGEND");
            legend.setSelection("no select");
            legend.setDescriptions(new String[] { " L" });
            items.addElement(legend);

            legend = new ListItem(talnolorContext, new de.talnolor.framework.CachedImage(talnolorContext, "haf_reachable", "not_reachable", 3, false),
                    de.talnolor.framework.Texts.getText("LEGEND_RED"));
            legend.setStyle("FAV_LEGEND");
            legend.setSelection("no select");
            legend.setDescriptions(new String[] { " L" });
            items.addElement(legend);
        }

        // In combined mode without a station name, a hint asks for a station instead of showing
        // results.
        if (talnolorContext.getController().anabRequestResponseCombined() && !hasStationName()) {
            ListItem hint = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("NO_STATION_SELECTED"));
            hint.setStyle("TA_EMPTY");
            items.addElement(hint);
        }

        // The footer hints are added only when the board has routes. The offline creation date is
        // shown for frame-based boards without a current journey, and the frame's checksum is read
        // as a day count for fromDaysSince1980.
        if (board.getRouteCount() != 0) {
            ListItem liveHint = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("CAP_HINT"));
            liveHint.setDescriptions(new String[] { "BL" });
            liveHint.setSelection("no select");
            liveHint.setStyle("TA_LIST_INFO");
            items.addElement(liveHint);

            if ((board.getSourceFrame() != null) && (!board.hasCurrentJourney())) {
                TalnolorDateTime talnolorDateTime = TalnolorDateTime.fromDaysSince1980(board.getSourceFrame().getChecksum());
                ListItem offlineDate = new ListItem(talnolorContext,
                        de.talnolor.framework.Texts.getFormattedText("OFFLINECREATIONDATE", new String[] { de.talnolor.framework.Texts.formatDate(talnolorContext, talnolorDateTime) }));
                offlineDate.setDescriptions(new String[] { " L" });
                offlineDate.setSelection("no select");
                offlineDate.setStyle("TA_LIST_INFO");

                items.addElement(offlineDate);
            }

            if (talnolorContext.getController().displayNoRtHint() && !board.hasExtraSource()) {
                ListItem liveHint1 = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("NO_RT_HINT"));
                liveHint1.setDescriptions(new String[] { " L" });
                liveHint1.setSelection("no select");
                liveHint1.setStyle("TA_LIST_INFO");
                items.addElement(liveHint1);
            }

            ListItem guarantee = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("NO_GUARANTIE"));
            guarantee.setDescriptions(new String[] { " L" });
            guarantee.setSelection("no select");
            guarantee.setStyle("TA_LIST_INFO");

            items.addElement(guarantee);
        }

        ListItem[] allItems = new ListItem[items.size()];
        items.copyInto(allItems);

        // The rows are shown at the old selection index. updateModeAndRefresh then persists the
        // modes and rewrites the times with a redisplay.
        showTabsAt(allItems, oldSelIndex);
        updateCurrentLayout();
        updateModeAndRefresh(true);

        // Sets the favorite icon again after the rows are shown, using the same check as in the
        // header.
        if (favoriteButton != null) {
            if (FavoritesScreen.isConnectionSynced(talnolorContext, board.getSettings())) {
                favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "FAV"));
            } else {
                favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
            }
        }
    }

    /**
     * Builds the detail text that collectRows stores in slot 3 of each rowCache entry. It starts
     * from getPlannedTime, reads the second time only for MenuItemData and JourneyConnection
     * instances, and adds the operator only when the SHOW_OPERATOR setting is "1".
     */
    private String buildEntryText(JourneySections con) {
        StringBuffer timeTxt = new StringBuffer();
        String plannedTime = de.talnolor.framework.Texts.formatClockShort(con.getPlannedTime(0));

        timeTxt.append((board.getSettings().isDeparture() ? de.talnolor.framework.Texts.getText("OV_HEAD_AB") : de.talnolor.framework.Texts.getText("OV_HEAD_AN"))).append(" ").append(plannedTime);

        // Verspaetung: Wenn noetig, Verspaetung anzeigen
        int timeIndex = -1;
        // Only these two types offer getIndexAt here; any other connection type gets no delay
        // text.
        if (con instanceof MenuItemData) {
            timeIndex = ((MenuItemData) con).getIndexAt(0, true);
        } else if (con instanceof JourneyConnection) {
            timeIndex = ((JourneyConnection) con).getIndexAt(0, true);
        }

        if (timeIndex >= 0) {
            int depDelay = TalnolorUtils.minutesDifference(timeIndex, con.getPlannedTime(0));
            depDelay = TalnolorUtils.identity(depDelay);
            con.getPlannedTime(0);

            // Same sign formatting as in rebuildList: "-2" for a negative delay, "+3" otherwise.
            if (depDelay < 0) {
                timeTxt.append(" ").append(depDelay).append("  ");
            } else {
                timeTxt.append(" +").append(depDelay).append("  ");
            }
        }
        timeTxt.append(" ").append(con.getCategory(0)).append(linebreak);

        // Gleis falls vorhanden
        if (con.isEmpty() && !con.getTextFor(0, true).equals("---")) {
            timeTxt.append(de.talnolor.framework.Texts.getText("CAL_HEUTE") + " " + de.talnolor.framework.Texts.getText("PLATF") + " ").append(con.getTextFor(0, true).trim()).append(linebreak);
        } else if (!con.getPlatform(0).equals("---")) {
            timeTxt.append(de.talnolor.framework.Texts.getText("PLATF") + " ").append(con.getPlatform(0)).append(linebreak);
        }

        if (con.getLabelText() != null && !con.getLabelText().equals("---")) {
            timeTxt.append(con.getLabelText()).append(linebreak);
        }

        // Betreiber
        String opInfo = con.getOperator(0);
        StringBuffer opStr = null;
        if (opInfo != null && "1".equals(talnolorContext.getController().getConfig("SHOW_OPERATOR"))) {
            opStr = new StringBuffer(opInfo);
            // Deletes one character per double space until none remain, then trims the result
            // before appending it.
            while (opStr.toString().indexOf("  ") != -1)
                opStr.deleteCharAt(opStr.toString().indexOf("  "));
            opStr.toString().trim();
            timeTxt.append(linebreak + opStr.toString().trim() + linebreak);
        }
        return timeTxt.toString();
    }

    /**
     * Passt das Layout an; wird in Unterklassen ueberschrieben
     */
    public void updateCurrentLayout() {
        // to be overwritten in subclasses
    }

    /**
     * Refreshes only when no rebuild has happened yet or the minute has changed since the last
     * one. It then arms the timer for the next full minute: with 45000 ms past the minute, the
     * delay is 60000 − 45000 = 15000 ms. A fly-in that was open when the screen was hidden is
     * reopened.
     */
    @Override
    public void onShowContent() {
        super.onShowContent();
        if (timestamp == null || timestamp.getMinutes() != (new TalnolorDateTime()).getMinutes()) {
            updateCurrentLayout();
            refreshRows(false);
            invalidateView();
        }
        de.talnolor.framework.DelayedTask newTimer = new de.talnolor.framework.DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        refreshTimer.schedule(newTimer, 60000L - new Date().getTime() % 60000L);

        if (filterWasOpen)
            showGroupDetail(true);
    }

    /**
     * isFlyInShown is read before the super call and the flag is stored after it, so the saved
     * value reflects the state at hide time even if the super call changes the fly-in. The minute
     * timer stops while the screen is hidden.
     */
    @Override
    public void onHideContent() {
        boolean wasShown = isFlyInShown();
        super.onHideContent();
        this.filterWasOpen = wasShown;
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    /**
     * Favorisiert/defavorisiert den angezeigten Bahnhof
     * @param b true to add the station to the favorites
     */
    private void setFavorite(boolean b) {
        // Stores the favorite state, swaps the icon and notifies the other fragments. Callers rely
        // on rebuildList having created favoriteButton.
        FavoritesScreen.markFavoriteConnection(talnolorContext, board.getSettings(), b);
        favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", (b ? "FAV" : "FAV_OFF")));

        talnolorContext.getTalnolorApp().notifyFragments(this);
    }

    /**
     * Dispatches by command identity; okCommand is further split by the selection tag of the
     * current row. con is the connection behind the current row when its tag holds one, and stays
     * null otherwise.
     */
    @Override
    public void onCommand(de.talnolor.framework.Command cmd, de.talnolor.framework.TalnolorFragment chld) {
        ListItem sel = getCurrentTab();
        JourneySections con = null;

        if (sel != null && sel.getTag() != null && sel.getTag() instanceof JourneySections)
            con = (JourneySections) sel.getTag();
        // Back closes an open fly-in first and leaves the screen only on the next back.
        if (cmd == backCommand) {
            if (isFlyInShown()) {
                hideFlyIn();
            } else {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(listScreen, this, 9);
            }
        }

        /* Shortcut and favorites
         */
        else if (cmd == shortcutCommand) {
            // The direction is appended to the name only when the board has one set.
            ConnectionRequest con2 = board.getSettings();
            // The shortcut name is the start name, followed by " - " and the direction name when
            // the request has a direction.
            String name = con2.getStart().getName() + (con2.getDirection() != null ? " - " + con2.getDirection().getName() : "");

            ShortcutDialogPage scp = new ShortcutDialogPage(talnolorContext, 1, con2, name, this);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(scp, this, 7);
        }

        else if (cmd == runsCommand && con != null) {
            talnolorContext.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("CAP_RUNS"), con.getTitle(), this, 0));
        }

        else if (cmd == favoriteCommand) {
            String info;
            if (FavoritesScreen.isConnectionSynced(talnolorContext, board.getSettings())) {
                setFavorite(false);
                info = de.talnolor.framework.Texts.getText("FAV_OFF");
            } else {
                setFavorite(true);
                info = de.talnolor.framework.Texts.getText("FAV_ON");
            }

            talnolorContext.getTalnolorApp().postMessage(info, false);

            if (AppHelper.busy) {
                talnolorContext.getTalnolorApp().notifyFragments(this);
            }

        }

        /* Echtzeitinformationen laden
         */
        else if (cmd == echtinfCommand
                || (cmd == okCommand && sel != null && sel.getSelection() != null && sel.getSelection().equals("haf_rt"))) {
            // Reloads for the request's time, or for now when none is set. The WaitDialog is
            // stored as request, so the callback delegates work while it runs, and run later calls
            // load with these fields.
            selectedTime = board.getSettings().getRequestTime();
            if (selectedTime == null)
                selectedTime = new TalnolorDateTime();

            request = new de.talnolor.framework.WaitDialog(talnolorContext, de.talnolor.framework.Texts.getText("CMD_ECHTINF"), this, this, 0);
            talnolorContext.getTalnolorApp().dispatchAction((de.talnolor.framework.WaitDialog) request);
        }

        else if (cmd == fahrplanCommand) {
            rebuildList();
        } else if (cmd == trainCommand && con != null) {
            if (con.isEnabled()) {
                StopoverInfoScreen infs = new StopoverInfoScreen(talnolorContext, con, board, this);
                infs.setAnchor(sel.getAnchor());
                infs.onCommand(infs.einButton, infs);
            }
        } else if (cmd == capInfoCommand && board.getSettings().getDirection() != null && board.getSettings().getDirection().getName() != null) {
            talnolorContext.getTalnolorApp().dispatchAction(
                    new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("AN_AB_ABFAHRTEN"), board.getSettings().getDirection().getName(), this, 0));
        }

        else if (cmd == okCommand) {
            // Earlier connections: with a current journey a new backwards search starts from the
            // time of the first route. Otherwise the board loads its earlier entries locally,
            // accepts the time of its new first route, and the list is rebuilt from the top.
            if (sel != null && sel.getSelection() != null && sel.getSelection().equals("before")) {
                if (board.hasCurrentJourney()) {
                    con = board.getRouteAt(0);
                    selectedTime = TalnolorDateTime.fromDateAndHhmm(con.getDayOffset(), con.getTimeMinutes(0));

                    ConnectionRequest connCommand = board.getSettings();
                    connCommand.setRequestTime(selectedTime);
                    connCommand.setBackwards(true);
                    ConnectionRequestTask.startSearchWithDefaults(talnolorContext, connCommand, listScreen);
                } else {
                    board.canLoadEarlier();

                    con = board.getRouteAt(0);
                    selectedTime = TalnolorDateTime.fromDateAndHhmm(con.getDayOffset(), con.getTimeMinutes(0));
                    board.accepts(selectedTime);

                    selectTab(0);
                    rebuildList();
                }
            } else if (sel != null && sel.getSelection() != null && sel.getSelection().equals("after")) {
                // Later connections start from the last route's time. Boards with a current
                // journey or a live board run a forward search; other boards page locally.
                con = board.getRouteAt(board.getRouteCount() - 1);
                selectedTime = TalnolorDateTime.fromDateAndHhmm(con.getDayOffset(), con.getTimeMinutes(0));

                if (board.hasCurrentJourney() || board.isLiveBoard()) {
                    ConnectionRequest connCommand = board.getSettings();
                    connCommand.setRequestTime(selectedTime);
                    connCommand.setBackwards(false);
                    ConnectionRequestTask.startSearchWithDefaults(talnolorContext, connCommand, listScreen);
                } else {
                    board.accepts(selectedTime);

                    selectTab(0);
                    rebuildList();
                }
            }

            else if (offlineNotice != null && sel != null && "offline".equals(sel.getSelection())) {
                // The offline switch hands the request to the offline notice as its abort action,
                // wrapped in a DelayedCallback on this screen.
                ConnectionRequest con2 = board.getSettings();
                offlineNotice.setAbortAction(new DelayedCallback(this, con2));
            } else if (sel != null && sel.getSelection() != null && sel.getSelection().equals("p2w")) {
                // The sync button marks the request as favorite, sets server type 1 and starts a
                // search that returns to this board.
                setFavorite(true);
                ConnectionRequest con2 = board.getSettings();
                con2.setServerType(1);
                ConnectionRequestTask.startSearchWithDefaults(talnolorContext, con2, this);
            } else if (con != null) {
                // Opens details only for enabled connections. On an offline board the page is
                // pushed directly unless the connection is a JourneyListModel, offline details are
                // enabled or the connection is offline-only; in all other cases the page's
                // einButton command runs.
                if (con.isEnabled()) {
                    StopoverInfoScreen infs = new StopoverInfoScreen(talnolorContext, con, board, this);
                    infs.setAnchor(sel.getAnchor());
                    /* Offline-Board: Seite direkt oeffnen */
                    if (board.hasExtraSource() && !(con instanceof de.talnolor.framework.JourneyListModel) && !talnolorContext.getController().isOfflineDetailsEnabled() && !con.isOfflineOnly())
                        talnolorContext.getTalnolorApp().navigateInCurrentStack(infs, this, 7);
                    else
                        infs.onCommand(infs.einButton, infs);
                }
            } /* Button, um Abfahrten zu zeigen */
            else if (sel == departureTab) {
                // Switches the request to departures and searches when a station is known;
                // otherwise only the tab styles are updated.
                board.getSettings().setDeparture(true);
                if (talnolorContext.getController().anabRequestResponseCombined()) {
                    board.getSettings().setRequestTime((TalnolorDateTime) dateField.getTag());
                }
                if (hasStationName()) {
                    ConnectionRequestTask.startSearchWithDefaults(talnolorContext, board.getSettings(), listScreen);
                } else {
                    updateTabLabels();
                }
            } /* Bahnhof auswaehlen */
            else if (sel != null && sel.getSelection() != null && sel.getSelection().equals("station")) {
                onCommand(selectStationCommand, this);
            }

        }

        /* Button, um Ankuenfte zu zeigen */
        else if (cmd == depArrTabCommand) {
            // Same as the departure branch, for arrivals.
            board.getSettings().setDeparture(false);
            if (talnolorContext.getController().anabRequestResponseCombined()) {
                board.getSettings().setRequestTime((TalnolorDateTime) dateField.getTag());
            }
            if (hasStationName()) {
                ConnectionRequestTask.startSearchWithDefaults(talnolorContext, board.getSettings(), listScreen);
            } else {
                updateTabLabels();
            }
        }

        else if (cmd == de.talnolor.framework.DateTimeField.emptyCommand) {
            // The date field's command copies its time and its departure flag into the request and
            // searches only when a station name is set.
            board.getSettings().setRequestTime((TalnolorDateTime) dateField.getTag());
            board.getSettings().setDeparture(dateField.isDeparture());
            if (hasStationName() == true) {
                ConnectionRequestTask.startSearchWithDefaults(talnolorContext, board.getSettings(), listScreen);
            }
        }

        else if (cmd == selectStationCommand) {
            // Selection mode 1 here matches the only mode that onStationSelected acts on.
            LocationFinderScreen lf = new LocationFinderScreen(talnolorContext, de.talnolor.framework.Texts.getText("SL_CHOOSESTATION"), this, this, 1, null,
                    new int[] { 1 });
            talnolorContext.getTalnolorApp().navigateInCurrentStack(lf, null, 7);

        }

        /*
         * Grouping system
         */
        else if (cmd == groupingCommand) {
            // Opens or closes the fly-in on this board and its sibling together.
            showGroupDetail(false);
            if (sibling != null) {
                sibling.showGroupDetail(false);
            }
        }

        else if (cmd == groupTimesCommand) {
            // Flips the static board mode and refreshes both boards, because both read the same
            // value.
            boardMode = (boardMode == FORMAT_AT) ? FORMAT_CA : FORMAT_AT;
            sibling.updateCurrentLayout();
            sibling.updateModeAndRefresh(false);
            updateCurrentLayout();
            updateModeAndRefresh(false);
        }

        else if (cmd == groupingOnCommand) {
            // Stores the current board mode with grouping on, e.g. "34" for clock times, then
            // shows the sibling, which already uses the other grouping mode.
            RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "stboardmodus");
            store.putString("stboardmodus", boardMode + "" + GROUP_ON);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(sibling, this, 9);

        } else if (cmd == groupingOffCommand) {
            RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "stboardmodus");
            store.putString("stboardmodus", boardMode + "" + GROUP_OFF);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(sibling, this, 9);
        }

        /* 
         * product filter
         */
        else if (cmd.getLabel().equals("FILTER_CLASS")) {
            // The command type carries the product priority. Removal goes through Integer.valueOf
            // so that Vector.remove(Object) is called instead of remove(int index); for example,
            // priority 3 turns a filter of [3] into [].
            Vector filter = getProductFilter();
            int prodPriority = cmd.getType();
            if (filter.contains(prodPriority)) {
                filter.remove(Integer.valueOf(prodPriority));
            } else {
                filter.add(Integer.valueOf(prodPriority));
            }
            refreshRows(true);
        }

    }

    /**
     * Records that the fly-in is open, so onShowContent can reopen it after the screen returns.
     */
    @Override
    public void showFlyIn(ListItem items[]) {
        filterWasOpen = true;
        super.showFlyIn(items);
    }

    /**
     * Clearing the flag here keeps a fly-in closed by the user closed after the screen returns.
     */
    @Override
    public void hideFlyIn() {
        filterWasOpen = false;
        super.hideFlyIn();
    }

    /**
     * With bStayClosed false this toggles: an open fly-in is closed and nothing else happens. With
     * true, as used by onShowContent, any open fly-in is closed and then rebuilt and shown.
     */
    private void showGroupDetail(boolean bStayClosed) {
        if (isFlyInShown()) {
            hideFlyIn();
            if (!bStayClosed)
                return;
        }
        Vector items = new Vector();

        // Pads a shared description column to the longest of the three section labels plus three
        // spaces.
        String sDummy = "BL" + TalnolorUtils.longestString(
                new String[] { de.talnolor.framework.Texts.getText("AN_AB_GROUP_TIMES"), de.talnolor.framework.Texts.getText("AN_AB_GROUP_GROUPING"), de.talnolor.framework.Texts.getText("AN_AB_GROUP_PRODS") })
                + "   ";

        /****** Zeiten *****/

        CheckableListField times = new CheckableListField(talnolorContext, de.talnolor.framework.Texts.getText("AN_AB_GROUP_TIMES"),
                sDummy,
                new String[] { de.talnolor.framework.Texts.getText("AN_AB_GROUP_TIMES_AT"), de.talnolor.framework.Texts.getText("AN_AB_GROUP_TIMES_CA") },
                new de.talnolor.framework.Command[] { groupTimesCommand, groupTimesCommand },
                new de.talnolor.framework.CachedImage[] { new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_time_at"), new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_time_ca") },
                new de.talnolor.framework.CachedImage[] { new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_time_at_active"), new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_time_ca_active") },
                new int[] { boardMode == FORMAT_AT ? 1 : 0 }, 0, this);
        // Index 1 is selected for FORMAT_AT and 0 for FORMAT_CA. Both choices fire
        // groupTimesCommand, which flips the mode whichever is picked.
        times.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");

        items.add(times);

        /***** grouping ****/

        CheckableListField grouping = new CheckableListField(talnolorContext, de.talnolor.framework.Texts.getText("AN_AB_GROUP_GROUPING"), sDummy,
                new String[] { de.talnolor.framework.Texts.getText("AN_AB_GROUP_GROUPING_OFF"), de.talnolor.framework.Texts.getText("AN_AB_GROUP_GROUPING_ON") },
                new de.talnolor.framework.Command[] { groupingOffCommand, groupingOnCommand },
                new de.talnolor.framework.CachedImage[] { new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_group_off"), new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_group_on") },
                new de.talnolor.framework.CachedImage[] { new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_group_off_active"), new de.talnolor.framework.CachedImage(talnolorContext, "haf_ic_group_on_active") },
                new int[] { groupMode == GROUP_ON ? 1 : 0 }, 0, this);
        // Index 1 is selected when grouping is on. Each choice has its own command, and both
        // switch to the sibling.
        grouping.setStyle("TA_GROUP_DETAIL_MEMBER");

        items.add(grouping);

        /****** products ********/

        de.talnolor.framework.Command[] productCommands = new de.talnolor.framework.Command[getProductNames().size()];
        // One button per collected product, ordered by ascending priority as the TreeMap iterates.
        de.talnolor.framework.CachedImage productInactiveImages[] = new de.talnolor.framework.CachedImage[getProductNames().size()];
        de.talnolor.framework.CachedImage productActiveImages[] = new de.talnolor.framework.CachedImage[getProductNames().size()];
        int[] selectedProducts = new int[getProductNames().size()];
        int productIndex = 0;
        for (Map.Entry<Integer, String> entry : getProductNames().entrySet()) {
            int key = entry.getKey().intValue();
            // Label "FILTER_CLASS" and the priority as type are what onCommand uses to recognise
            // and toggle the filter.
            productCommands[productIndex] = new de.talnolor.framework.Command("FILTER_CLASS", key, 1);
            productInactiveImages[productIndex] = new de.talnolor.framework.CachedImage(talnolorContext, "haf_products_inactive", entry.getValue());
            productActiveImages[productIndex] = new de.talnolor.framework.CachedImage(talnolorContext, "haf_products", entry.getValue());
            // A selected product gets its own index in the selection array; an unselected one gets
            // -1.
            selectedProducts[productIndex] = getProductFilter().contains(Integer.valueOf(key)) ? productIndex : -1;
            productIndex++;
        }
        CheckableListField productFilter = new CheckableListField(talnolorContext, de.talnolor.framework.Texts.getText("AN_AB_GROUP_PRODS"), sDummy, null, productCommands,
                productInactiveImages, productActiveImages, selectedProducts, 1,
                this);
        productFilter.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
        items.add(productFilter);

        ListItem[] ca = new ListItem[items.size()];
        items.copyInto(ca);

        // enable only, when there are items in here
        for (ListItem listItem : ca) {
            // All fields are disabled when the board has no routes.
            if (listItem instanceof CheckableListField) {
                ((CheckableListField) listItem).setChildrenEnabled(board.getRouteCount() > 0);
            }
        }

        showFlyIn(ca);
    }

    @Override
    public void onValueChanged(int id) {
        // In FORMAT_CA without grouping the row texts do not depend on the current time, so they
        // are refreshed only in the other cases. The minute timer is then re-armed from scratch.
        updateCurrentLayout();
        if (boardMode == FORMAT_AT || groupMode == GROUP_ON) {
            refreshRows(false);
        }
        if (refreshTimer != null)
            refreshTimer.cancel();
        de.talnolor.framework.DelayedTask newTimer = new de.talnolor.framework.DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        refreshTimer.schedule(newTimer, 60000L - new Date().getTime() % 60000L);
    }

    /* Neue Verbindungen in Tabelle eintragen,
     * inkl. "Vorher-" und "Nachher"-Button.
     */
    public void load(CancellableRequest r, TalnolorDateTime selectedTime, de.talnolor.framework.TalnolorFragment returningScreen, String title) {
        // Stores the request context first, because the callbacks invoked during startRequest
        // delegate to request.
        this.returnScreen = returningScreen;
        this.request = r;
        this.requestTitle = title;
        JourneyResponseHandler actionListener = new JourneyResponseHandler(talnolorContext, board.getSettings());
        // This screen serves as the callback for status and errors; a null result leaves the board
        // unchanged.
        RouteSet loaded = actionListener.startRequest(this);

        if (loaded != null) {
            board = loaded;
            showReachable = hasJourneyKey();
            // Cancellation is checked before and after the rebuild. A request cancelled in between
            // keeps the new board but shows no result dialog and does no navigation.
            if (!this.request.isCancelled()) {
                selectTab(0);
                rebuildList();

                if (!this.request.isCancelled()) {
                    this.request = null;

                    // When the handler returns parsed messages, they are joined with blank lines
                    // into one dialog instead of navigating to the board.
                    Hashtable calls = actionListener.getParsedData();
                    if (calls != null) {
                        String errors = "";
                        Enumeration listener = calls.elements();
                        while (listener.hasMoreElements())
                            errors = errors + (String) listener.nextElement() + "\n\n";
                        talnolorContext.getTalnolorApp().dispatchAction(
                                new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("RT_GEFINFO"), errors, this, 0));
                    } else if (talnolorContext.getController().anabRequestResponseCombined()) {

                        /* Verbindungen in neuem Fenster anzeigen
                         */
                        talnolorContext.getTalnolorApp().navigate(this, listScreen, requestTitle, 12, false);
                    } else {
                        talnolorContext.getTalnolorApp().navigate(this, listScreen, requestTitle, 7, false);
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Runnable entry: repeats load with the fields set by the refresh command, returning to
        // this screen.
        load(request, selectedTime, this, requestTitle);
    }

    public de.talnolor.framework.SearchScreen getOfflineNotice() {
        return offlineNotice;
    }

    @Override
    public void onPageChanged(int id) {
        // Page 0 shows this board under the request title, page 1 returns to the list screen and
        // page 2 returns to returnScreen.
        switch (id) {
        case 0:
            talnolorContext.getTalnolorApp().navigateTo(this, null, requestTitle, 7);
            break;
        case 1:
            talnolorContext.getTalnolorApp().navigateInCurrentStack(listScreen, this, 9);
            break;
        case 2:
            /* Verbindungsuebersicht zeigen
             */
            talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, null, 9);
            break;
        default:
            break;
        }
    }

    @Override
    public void setStatusText(String t) {
        // Delegates to the active request and needs it to be non-null.
        request.setStatusText(t);
    }

    @Override
    public boolean isCancelled() {
        return request.isCancelled();
    }

    @Override
    public void onStatus(int status, String text) {
        // Status -1 shows the given text, -2 a fixed message and -3 an update prompt. For -2 and
        // -3 the last argument is 1 when the board has no routes and 0 otherwise.
        if (status == -1) {
            talnolorContext.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("CAP_ERROR"), text, this, 2));
        } else if (status == -2) {
            talnolorContext.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("CAP_ERROR"), de.talnolor.framework.Texts.getText("LINFO_INFO_MSG"), this,
                    board.getRouteCount() <= 0 ? 1 : 0));
        } else if (status == -3) {
            de.talnolor.framework.MarketUpdateHandler.askForUpdate(talnolorContext, this, board.getRouteCount() <= 0 ? 1 : 0);
        }
    }

    @Override
    public void onError(TalnolorException error) {
        // Errors become a dialog that the exception builds itself.
        talnolorContext.getTalnolorApp().dispatchAction(error.createErrorDialog(talnolorContext, this, 1));
    }

    @Override
    public void onData(byte[] data) {
    }

    /**
     * Calculates the minutes until departure
     * @return remaining minutes until departure
     */
    public static int minutesFromNow(JourneySections tmp) {
        // Returns the difference between the getMinutes values of the connection's time and of
        // now. When isEmpty() holds and a second time exists, the delay is added: for a 10-minute
        // difference and a delay of 3 the result is 13. A null connection gives 0.
        if (tmp != null) {
            TalnolorDateTime conDate = TalnolorDateTime.fromDateAndHhmm(tmp.getDayOffset(), tmp.getTimeMinutes(0));
            int departureTime = conDate.getMinutes();
            int now = (new TalnolorDateTime()).getMinutes();
            int remainingMinutes = departureTime - now;
            if (tmp.isEmpty()) {
                int timeIndex = tmp.getIndexAt(0, true);
                if (timeIndex >= 0) {
                    int delay = TalnolorUtils.minutesDifference(timeIndex, tmp.getTimeMinutes(0));
                    delay = TalnolorUtils.identity(delay);
                    remainingMinutes += delay;
                }
            }
            return remainingMinutes;
        }
        return 0;
    }

    /**
     * With grouped departures enabled, the current modes are stored as two digits, e.g. "35" for
     * FORMAT_CA with GROUP_OFF, before the rows are refreshed.
     */
    private void updateModeAndRefresh(boolean update) {
        if (talnolorContext.getController().groupedDepartures()) {
            /* Gewaehlten Modus abspeichern */
            RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "stboardmodus");
            store.putString("stboardmodus", boardMode + "" + groupMode);
        }

        refreshRows(update);
    }

    /**
     * Aktualisiert die Zeiten und die Filterung aller Zeilen; bei gruppierter Liste wird nur
     * updateGroupedRows aufgerufen
     * @param update zeigt die Zeilen danach neu an
     */
    private synchronized void refreshRows(boolean update) {
        // Grouped rows need rowCache; without it this falls back to per-row refreshing even in
        // grouped mode.
        if (groupMode == GROUP_ON && rowCache != null) {
            updateGroupedRows();
        } else {
            for (int i = 0; i < getTabCount(); i++) {
                ListItem item = getTab(i);
                if (item.getSelection() != null && item.getSelection().equals("con") && (item instanceof de.talnolor.framework.TrainLineItem)) {
                    JourneySections con = (JourneySections) item.getTag();

                    // Returning here stops the loop, so later rows keep their texts and the
                    // redisplay below is skipped.
                    if (con == null) {
                        // no connection attached to the row; the next redraw updates it
                        return;
                    }

                    // With a non-empty filter, rows whose product priority is not in it are hidden
                    // and keep their old texts.
                    if (!getProductFilter().contains(TalnolorUtils.productPriority(talnolorContext, con, 0)) && !getProductFilter().isEmpty()) {
                        item.setVisible(false);
                        continue;
                    }
                    de.talnolor.framework.TrainLineItem tertiary = (de.talnolor.framework.TrainLineItem) item;

                    tertiary.setVisible(true);
                    String rtText[] = tertiary.getTexts();

                    int dt = minutesFromNow(con);

                    /* Relative times within 90 minutes unless ca mode is set; exact times otherwise
                     */
                    if (boardMode != FORMAT_CA && dt <= 90 && dt >= -90) {
                        // Relative form for connections within 90 minutes when not in FORMAT_CA:
                        // dt = -5 gives the ST_VOR text with "5'", dt = 12 the ST_IN text with
                        // "12'", and dt = 120 falls through to the clock time.
                        if (dt < 0)
                            rtText[0] = de.talnolor.framework.Texts.getFormattedText("ST_VOR", new String[] { Math.abs(dt) + "'" });
                        else
                            rtText[0] = de.talnolor.framework.Texts.getFormattedText("ST_IN", new String[] { dt + "'" });
                        rtText[1] = "";
                    } else {
                        rtText[0] = de.talnolor.framework.Texts.formatClockShort(con.getTimeMinutes(0));
                        rtText[1] = "";

                        /* Affix the delay, if any
                         */
                        if (con.isEmpty()) {
                            // In clock form the delay suffix is added only when isEmpty() holds
                            // and a second time exists; isMarked is passed as the last formatting
                            // flag.
                            int timeIndex = con.getIndexAt(0, true);
                            if (timeIndex >= 0) {
                                int depDelay = TalnolorUtils.minutesDifference(timeIndex, con.getTimeMinutes(0));
                                depDelay = TalnolorUtils.identity(depDelay);
                                rtText[1] = TalnolorUtils.formatTimeOffset(con.getTimeMinutes(0), depDelay, false, con.isMarked(0));
                            }
                        }
                    }

                    // Stores the new texts on the row; the redisplay happens only when update is
                    // true.
                    tertiary.storeDescriptions(rtText);
                }
            }
            if (update) {
                showTabs(getTabs());
                invalidateView();
            }

        }
    }

    /**
     * Updates the grouped rows with their group times, platform and colors <br>
     * and does a showTabs and invalidate
     */
    private void updateGroupedRows() {
        // members carries the rowCache entry of the current row from the cache search into the
        // group summary. temp is a forward-only cursor into rowCache shared by all rows, which
        // relies on the rows appearing in rowCache order.
        Object members[] = null;

        Vector rtText = new Vector();
        Vector rtSize = new Vector();
        Vector rtColors = new Vector();
        Vector rtIcons = new Vector();
        Vector rtIconsSize = new Vector();

        int temp = 0;

        for (int i = 0; i < getTabCount(); i++) {
            ListItem rowItem;
            JourneySections con = null;

            rowItem = getTab(i);
            if (rowItem.getSelection() != null && rowItem.getSelection().equals("con") && (rowItem instanceof de.talnolor.framework.TrainLineItem)) {
                con = (JourneySections) rowItem.getTag();
                if (con == null)
                    return;

                if (!getProductFilter().isEmpty() && !getProductFilter().contains(TalnolorUtils.productPriority(talnolorContext, con, 0))) {
                    rowItem.setVisible(false);
                    continue;
                } //if filter not hit, not showing any tab rows of this
                de.talnolor.framework.TrainLineItem tertiary = (de.talnolor.framework.TrainLineItem) rowItem;

                tertiary.setVisible(true);
                String rtText_tmp[] = tertiary.getTexts();

                // Slots 0, 1, 3 and 5 are cleared because the times move into the summary child
                // row; slot 4 receives the platform below.
                rtText_tmp[0] = null;
                rtText_tmp[1] = null;
                rtText_tmp[3] = null;
                rtText_tmp[5] = null;

                /* as this will only be one line in the mainposition <br>we need to remove description on the rows */
                tertiary.setSubtitle((String) null);

                tertiary.storeDescriptions(rtText_tmp);

                // search the row's connection in the cache
                for (; temp < rowCache.size(); temp++) {
                    // Advances the cursor to this row's connection, compared by reference.
                    members = (Object[]) rowCache.elementAt(temp);
                    if (con == members[0]) {
                        break;
                    }
                }

                // The summary starts one entry before the first upcoming entry of the group, or at
                // the row's own entry if that is later. Example: group entries 4, 5 and 6 at -3,
                // -1 and +7 minutes with the row at 4: findGroupStart returns 6, so the summary
                // covers entries 5 and 6. A connection not found in the cache skips the summary.
                int firstIndex = findGroupStart(con, temp);
                if (firstIndex < 0) continue;

                firstIndex--;
                temp = Math.max(temp, firstIndex);
                int firstID = -1;
                if (temp < rowCache.size()) {
                    /* reset arrays */
                    rtText.clear();
                    rtSize.clear();
                    rtColors.clear();
                    rtIcons.clear();
                    rtIconsSize.clear();

                    // The group id of the row's entry bounds the loop below, which stops at the
                    // first entry of another group and leaves temp there for the next row.
                    Integer toplevelGroupID = (Integer) members[2];

                    for (; temp < rowCache.size(); temp++) {
                        members = (Object[]) rowCache.elementAt(temp);
                        JourneySections tmp = (JourneySections) members[0];
                        int time = minutesFromNow(tmp);

                        if (!members[2].equals(toplevelGroupID)) {
                            break;
                        }
                        // The first entry with a time of zero or later supplies the row's platform
                        // and is drawn with the "B" size variant. If no entry qualifies, the
                        // platform slot is cleared after the loop.
                        if (firstID < 0 && time >= 0) {
                            if (tmp.isEmpty() && !tmp.getTextFor(0, true).equals("---")) {
                                rtText_tmp[4] = tmp.getTextFor(0, true).trim();
                                firstID = temp;
                            } else {
                                if (!tmp.getPlatform(0).equals("---")) {
                                    rtText_tmp[4] = tmp.getPlatform(0);
                                }
                                firstID = temp;
                            }

                        }

                        boolean isFirstID = (firstID == temp);
                        int timeIndex = -1;
                        if (tmp instanceof MenuItemData) {
                            timeIndex = ((MenuItemData) tmp).getIndexAt(0, true);
                        } else if (tmp instanceof JourneyConnection) {
                            timeIndex = ((JourneyConnection) tmp).getIndexAt(0, true);
                        }
                        String space = rtText.isEmpty() ? "" : " ";
                        boolean isCancelled = (tmp.getKind() == -2);
                        // In FORMAT_AT within 90 minutes: a past entry gets the ST_VOR text, 0
                        // minutes with a second time gets TIM_NOW, an entry without a second time
                        // that is not cancelled gets the TIM_CA prefix, and anything else shows
                        // the bare number. Past entries are coloured DELAY_HIGH.
                        if (boardMode == FORMAT_AT && (time <= 90 && time >= -90)) {
                            if (time < 0) {
                                rtText.addElement(space + de.talnolor.framework.Texts.getFormattedText("ST_VOR", new String[] { "" + Math.abs(time) }));
                            } else if (time == 0 && timeIndex != -1) {
                                rtText.addElement(space + de.talnolor.framework.Texts.getText("TIM_NOW"));
                            } else if (timeIndex == -1 && !isCancelled) {
                                rtText.addElement(space + de.talnolor.framework.Texts.getText("TIM_CA") + " " + time);
                            } else {
                                rtText.addElement(space + time);
                            }

                            if (isCancelled) {
                                rtSize.addElement(isFirstID ? "BS" : " S");
                            } else {
                                rtSize.addElement(isFirstID ? "B " : "  ");

                            }

                            rtColors.addElement(time < 0 ? new Integer(de.talnolor.framework.Styles.DELAY_HIGH) : new Integer(de.talnolor.framework.Styles.DEFAULT_TEXT));

                        } else {
                            // Clock form: the planned time, then, when a second time exists, a
                            // separate delay item coloured by delayStateFor.
                            rtText.addElement(space + de.talnolor.framework.Texts.formatClockShort(tmp.getTimeMinutes(0)));
                            if (tmp.getKind() == -2) {
                                rtSize.addElement(isFirstID ? "BS" : " S");
                            } else {
                                rtSize.addElement(isFirstID ? "B " : "  ");

                            }

                            rtColors.addElement(new Integer(de.talnolor.framework.Styles.DEFAULT_TEXT));

                            if (timeIndex >= 0) {
                                int depDelay = TalnolorUtils.minutesDifference(timeIndex, tmp.getTimeMinutes(0));
                                depDelay = TalnolorUtils.identity(depDelay);
                                rtText.addElement(space
                                        + TalnolorUtils.formatTimeOffset(tmp.getTimeMinutes(0), depDelay, false, false));
                                rtSize.addElement("  ");
                                rtColors.addElement(new Integer(TalnolorUtils.delayStateFor(depDelay, true)));

                            }
                        }
                    } /* finished group */

                    // A trailing blank item with its own size code closes the summary line.
                    rtText.addElement(" ");
                    rtSize.addElement("L ");

                    String[] rtTexts = new String[rtText.size()];
                    rtText.copyInto(rtTexts);
                    String[] rtSizes = new String[rtSize.size()];
                    rtSize.copyInto(rtSizes);

                    int[] rtCol = new int[rtColors.size()];
                    for (int z = 0; z < rtColors.size(); z++)
                        rtCol[z] = ((Integer) rtColors.elementAt(z)).intValue();
                    // Text, size code and colour lists stay parallel, one element per item, so the
                    // arrays built from them match index for index.
                    ListItem back = new ListItem(talnolorContext, null, rtTexts, rtSizes);
                    back.setColors(rtCol);

                    if (!rtIcons.isEmpty()) {
                        de.talnolor.framework.CachedImage[] graphs = new de.talnolor.framework.CachedImage[rtIcons.size()];
                        int[] iconAligns = new int[rtIconsSize.size()];
                        for (int z = 0; z < rtIcons.size(); z++) {
                            graphs[z] = (de.talnolor.framework.CachedImage) rtIcons.elementAt(z);
                            iconAligns[z] = ((Integer) rtIconsSize.elementAt(z)).intValue();
                        }
                        back.setIconSet(graphs, null, iconAligns);
                    }

                    back.setSelection("alignundermainarea");
                    tertiary.setChildren(new ListItem[] { back });
                }
                // No upcoming entry in the group means no platform is shown.
                if (firstID == -1) {
                    rtText_tmp[4] = "";
                }

            } else if (rowItem.getSelection() != null && rowItem.getSelection().equals("grptit")) {
                // Group captions are hidden or shown with the same product-filter test as the
                // rows.
                con = (JourneySections) rowItem.getTag();
                if (con == null)
                    return;
                if (!getProductFilter().isEmpty() && !getProductFilter().contains(TalnolorUtils.productPriority(talnolorContext, con, 0))) {
                    rowItem.setVisible(false);
                } else {
                    rowItem.setVisible(true);
                }
            }
        }

        // Redisplays once after all rows are updated; a null tag above returns before this and
        // skips it.
        showTabs(getTabs());
        invalidateView();
    }

    @Override
    public void onStationSelected(Location2 station, int selectMode) {
        // Only mode 1, the one used by selectStationCommand, is handled. The station and the date
        // field's time go into the request before a new search starts; request is cleared first.
        if (selectMode == 1) {
            board.getSettings().setStart(station);
            board.getSettings().setRequestTime((TalnolorDateTime) dateField.getTag());
            request = null;
            ConnectionRequestTask.startSearchWithDefaults(talnolorContext, board.getSettings(), listScreen);
        }
    }

    /**
     * Requires a start location with a non-null, non-empty name.
     */
    private boolean hasStationName() {
        Location2 station = board.getSettings().getStart();
        // A missing station or an empty or null name counts as missing.
        return station != null && station.getName() != null && station.getName().length() > 0;
    }

    /**
     * Needs departureTab and arrivalTab, which exist only when ANAB_SHOW_DEP_ARR_TABS is "1"; the
     * active direction gets the "_ACT" style.
     */
    private void updateTabLabels() {
        boolean departureList = board.getSettings().isDeparture();
        departureTab.setStyle(departureList ? "TA_DT_AB_ACT" : "TA_DT_AB");
        arrivalTab.setStyle(departureList ? "TA_DT_AN" : "TA_DT_AN_ACT");
    }

    @Override
    public de.talnolor.framework.HttpRequestTask getConnection() {
        // Delegates to the active request and needs it to be non-null.
        return request.getConnection();
    }

    /**
     * Builds rowCache sorted by product priority, train name and destination.
     * Each entry is an Object[]: <br>
     * Object[0] = JourneySections <br>
     * Object[1] = product priority (Integer) <br>
     * Object[2] = group id (Integer, hash of priority, train name and destination) <br>
     * Object[3] = entry text (String)
     */
    private void collectRows() {
        // The cache is built anew on every call in grouped mode, so it follows the board's current
        // routes. It is skipped entirely in ungrouped mode.
        if (groupMode == GROUP_OFF) {
            // In ungrouped mode rowCache keeps its previous contents; rebuildList and refreshRows
            // read it only in grouped mode.
            return;
        }

        rowCache = new Vector();
        if (board != null) {
            int count = board.getRouteCount();

            for (int route = 0; route < count; route++) {

                JourneySections conn = board.getRouteAt(route);

                int pos = rowCache.size();
                int newPos = -1;

                Integer newPosPriority = new Integer(TalnolorUtils.productPriority(talnolorContext, conn, 0));

                // Routes of product priority 100 never enter the cache, so they do not appear in
                // grouped mode.
                if (newPosPriority.intValue() != 100) {

                    // The sort name is the caption, or the compact name when the caption is
                    // missing or empty.
                    String names = conn.getCaption();
                    if (names == null || names.length() == 0)
                        names = conn.getCompactName(0);

                    /*
                     * search the insert position from the end
                     */
                    for (; pos - 1 >= 0; pos--) {
                        // Insertion sort from the end of the cache. An entry that should come
                        // after the new one records its position in newPos, and the first entry
                        // that should come before it stops the walk. Example: existing priorities
                        // [1, 3] and a new priority 2: the 3 sets newPos to 1, the 1 stops the
                        // walk, and the result is [1, 2, 3].
                        Object[] aTmp = (Object[]) rowCache.elementAt(pos - 1);
                        JourneySections compCon = (JourneySections) aTmp[0];
                        Integer compPriority = (Integer) aTmp[1];

                        /* lower priority: insert here */
                        if (compPriority.intValue() < newPosPriority.intValue()) {
                            break;
                        }

                        /*
                         * higher priority: insert before
                         */
                        if (compPriority.intValue() > newPosPriority.intValue()) {
                            newPos = pos - 1;
                            continue;
                        }

                        // Within the same priority, the order follows compareNames on the sort
                        // names and then on the directions.
                        String comp = compCon.getCaption();
                        if (comp == null || comp.length() == 0)
                            comp = compCon.getCompactName(0);

                        /*  
                         * Bedingung	Sortierkriterium
                         * a > b		a soll hinter b sortiert werden
                         * a < b		a soll vor b sortiert werden
                         * a == b		aktuelle Sortierung behalten
                         */

                        /* cached name comparison */
                        int keyValue = (names + comp).hashCode();
                        // Memoises compareNames results in compareCache, keyed by the hash of the
                        // two strings joined. The table lives as long as the screen and is shared
                        // with the direction comparison below.
                        Integer temp = compareCache.get(keyValue);
                        int nameCMP = 0;
                        if (temp != null) {
                            nameCMP = temp.intValue();
                        } else {
                            nameCMP = AppHelper.compareNames(names, comp);
                        }

                        if (temp == null) {
                            compareCache.put(keyValue, nameCMP);
                        }

                        // A negative result puts the new entry before this one; a positive result
                        // stops the walk.
                        if (nameCMP < 0) {
                            newPos = pos - 1;
                            continue;
                        }

                        if (nameCMP != 0) {
                            break;
                        }

                        /* same train name: compare destinations */
                        String toplevelCombination = (conn.getDirection(0) + compCon.getDirection(0));

                        /* cached destination comparison */
                        int hash = toplevelCombination.hashCode();
                        // Directions use the same memo table, keyed by the hash of the two
                        // direction strings joined.
                        Integer assocToplevel = compareCache.get(hash);
                        int assoc = 0;
                        if (assocToplevel != null) {
                            assoc = assocToplevel.intValue();
                        } else {
                            assoc = AppHelper.compareNames(conn.getDirection(0), compCon.getDirection(0));
                        }

                        if (assocToplevel == null) {
                            compareCache.put(hash, assoc);
                        }

                        // Entries equal in all three keys neither set newPos nor stop the walk. A
                        // new entry therefore lands after existing equal ones: with [A, A, B] and
                        // a new A, the result is [A, A, A(new), B].
                        if (assoc < 0) {
                            newPos = pos - 1;
                            continue;
                        }

                        if (assoc != 0) {
                            break;
                        }
                    }

                    /* group ident: product priority + train name + destination */
                    String dingsComp = (newPosPriority.toString() + names + conn.getDirection(0));

                    // Slot 2 is the group id: the hash of priority, sort name and direction
                    // joined. Entries equal in all three keys share it, and rebuildList,
                    // updateGroupedRows and findGroupStart treat runs of equal ids as one group.
                    Object[] newEntry = new Object[] { conn, newPosPriority, new Integer(dingsComp.hashCode()), buildEntryText(conn) };

                    // A newPos of -1 means no existing entry should follow the new one, so it is
                    // appended.
                    if (newPos >= 0) {
                        rowCache.insertElementAt(newEntry, newPos);
                    } else {
                        rowCache.addElement(newEntry);
                    }
                }
            }
        }
    }

    /**
     * Finds the first entry of the connection's group which is not in the past
     * @param connection the connection to look for
     * @param startIndex the position in the rowCache to start from
     * @return the index of that entry, the last entry of the group if all are in the past, or -1
     */
    public int findGroupStart(JourneySections connection, int startIndex) {
        // A negative start index is treated as 0. The connection is looked up by reference from
        // there; if it is not found, -1 is returned.
        int pos = startIndex < 0 ? 0 : startIndex;
        Object[] members;
        int firstID = -1;
        for (; pos < rowCache.size(); pos++) {
            members = (Object[]) rowCache.elementAt(pos);
            // Walks the group from the connection's entry. Past entries (minutesFromNow below 0)
            // move firstID forward, and the first entry at or after now is returned. Example:
            // group entries 4, 5 and 6 at -3, -1 and +7 minutes give 6. If all are past, the last
            // entry of the group is returned.
            if (members[0] == connection) {
                Integer groupID = (Integer) members[2];
                firstID = pos;
                for (; pos < rowCache.size(); pos++) {
                    members = (Object[]) rowCache.elementAt(pos);
                    if (!groupID.equals(members[2]))
                        return firstID;
                    JourneySections conn = (JourneySections) members[0];
                    if (minutesFromNow(conn) < 0) {
                        firstID = pos;
                        continue;
                    }
                    return pos;
                }
                return firstID;
            }
        }
        return firstID;
    }

    /**
     * Updates the favorite button and the rows when another fragment is attached
     */
    @Override
    public void onChildAttached(de.talnolor.framework.TalnolorFragment child) {
        // Runs only for other fragments: the favorite icon is rechecked and the time texts
        // rewritten without a redisplay before the base class handles the child.
        if (child != this) {
            if (favoriteButton != null) {
                if (FavoritesScreen.isConnectionSynced(talnolorContext, board.getSettings())) {
                    favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "FAV"));
                } else {
                    favoriteButton.setSecondaryIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
                }
            }
            refreshRows(false);
            super.onChildAttached(child);
        }
    }

    /**
     * gets ProductFilter if we are currently in a sibling of the StationBoard the ProductFilter of the PrimaryBoard will
     * be returned because they should share the same filter
     * @return the vector with filtered products
     */
    public Vector getProductFilter() {
        // A sibling always forwards to the primary, so both boards filter by the same vector; the
        // primary creates it on first use.
        return !isPrimary ? sibling.getProductFilter() : productFilter == null ? (productFilter = new Vector()) : productFilter;
    }

    /**
     * Gets the product names, shared between the primary board and its sibling
     * @return the map with the product names
     */
    public SortedMap<Integer, String> getProductNames() {
        // Boards that do not own the map forward to their sibling, which is the primary that owns
        // it.
        return ownsNameMap ? productNames : sibling.getProductNames();
    }

    /**
     * Owned by the primary; maps product priority to the product key used for the fly-in images.
     */
    private SortedMap<Integer, String> productNames;

    /**
     * Resets the product names by creating a new TreeMap
     */
    public void resetProductNames() {
        // Clears through the owner, so a rebuild of either board resets the one map both of them
        // read.
        if (ownsNameMap) {
            productNames = new TreeMap<Integer, String>();
        } else {
            sibling.resetProductNames();
        }
    }

}
