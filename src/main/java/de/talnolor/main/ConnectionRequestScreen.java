/*
 * Builds and drives a connection request form: start and destination input fields, a start label
 * that takes the start field's place while a train is chosen, a date/time field, option checkboxes
 * and a search button, all laid out once in the constructor. User actions arrive through onCommand
 * and onStationSelected, which change fields or train state and then call updateView to recompute
 * the search mode and the menu. buildConnection turns the field tags, train data and options into
 * a ConnectionRequest, which startSearch, searchHome or the update path hands to
 * ConnectionRequestTask. Station tags, the request time and the last train are stored in the
 * "ConnectionRequest" RecordStoreCache and read back in the constructor and in restoreLastTrain. A
 * Timer, restarted in onShowContent and onValueChanged and cancelled in onHideContent, schedules a
 * DelayedTask at the next full minute.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Styles;
import de.talnolor.framework.TabFragmentPage;
import de.talnolor.framework.Texts;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

public class ConnectionRequestScreen extends InputScreen implements ActionListener, ValueListener, PageListener, StationSelectListener, FlagChangeListener {
    /**
     * Values for currentMode, set only by updateView: MODE_CARD when the request can be shown from
     * a stored relation or an offline plan, MODE_SEARCH when start and destination are filled but
     * a live search is needed, MODE_INCOMPLETE when a required station is missing.
     */
    private static int MODE_CARD = 1;
    private static int MODE_SEARCH = 2;
    private static int MODE_INCOMPLETE = 3;


    private int currentMode; //Welche Suchoptionen werden angezeigt.
    private Timer refreshTimer; //Timer zur Aktualisierung des Inputscreens
    private String trainName; //Name des Zuges
    private Location2 trainLocation; //Ort des Zuges
    private TalnolorDateTime trainStartTime; //Startzeit des Zuges
    private TalnolorDateTime prearrivalTime; //Zeit an der Vorankunftsstation
    /**
     * Color style arrays of three entries each, matching the three text parts of
     * departureArrivalButton; updateView picks one array or the other from
     * dateField.isDeparture().
     */
    private int[] departureIcons = {Styles.PLAIN, Styles.PLAIN, Styles.HIGHLIGHT};
    private int[] arrivalIcons = {Styles.HIGHLIGHT, Styles.PLAIN, Styles.PLAIN};
    /**
     * Holds the user's own time while the SOT checkbox forces the date field to now, so unticking
     * SOT can put it back and onHideContent can store it instead of the forced value.
     */
    private TalnolorDateTime savedTime = null; //gespeicherte Zeit

    // Commands:
    private Command backConCommand = new Command(Texts.getText("CMD_CR_BACKCON"), Command.SCREEN, 5); // Tauscht Start und Ziel (Rückverbindung)
    private Command updateCommand = new Command(Texts.getText("CMD_CR_UPDATE"), Command.SCREEN, 6); // Aktualisiert die Verbindungssuche
    private Command lastTrainCommand = new Command(Texts.getText("LAST_TRAIN"), Command.SCREEN, 12); // Möglichkeit die Daten des zuletzt genutzten Zuges zu übernehmen
    private Command prodCommand = new Command(Texts.getText("CR_PROD"), Command.SCREEN, 8);
    private Command resetProductsCommand = new Command(Texts.getText("AN_AB_RESET_PRODUCTS"), Command.SCREEN, 9); // Setzt die Verkehrsmittelauswahl zurück
    /**
     * Long-click action of the start label; onCommand handles it by clearing the chosen train,
     * which makes the start field visible again.
     */
    private Command emptyCommand2 = new Command("", Command.SCREEN, 11);
    private Command homeCommand = new Command(Texts.getText("REQ_HOME"), Command.SCREEN, 3); // Verbindung nach Hause
    /**
     * Long-click action of the start field; onCommand sets the time to now and selects the current
     * position as start.
     */
    private Command startHomeCommand = new Command(Texts.getText("REQ_HOME"), Command.SCREEN, 3); // Aktuelle Position als Start
    private Command offlineCommand = new Command(Texts.getText("CR_SEARCH_OFFLINE"), Command.SCREEN, 3); // Suche Offline
    private Command resetCommand = new Command(Texts.getText("CMD_RESET"), Command.SCREEN, 6); // Setzt die Eingaben zurück

    private Command stationsCommand = new Command(Texts.getText("CMD_START_STATIONS"), Command.SCREEN, 40); // Zeigt die Ankunftsstationen des Zuges
    private Command optionsCommand = new Command(Texts.getText("CMD_START_STATIONS"), Command.SCREEN, 40); // Öffnet die Optionen
    private Command nowCommand = new Command(Texts.getText("CMD_START_STATIONS"), Command.SCREEN, 40); // sofort Zeit: jetzt
    /**
     * Handled in onCommand, where the time is only reset while the date field is not the selected
     * item, so a time being edited is kept.
     */
    private Command resumeCommand = new Command("", Command.INTERNAL, 2); // resets the time to now

    /**
     * These three ids decide how buildConnection picks start and time: while trainTrn is not -1
     * the train location and start time replace the start field and the date field.
     */
    int trainTrn = -1; //Vorgabe: -1 oder die Nummer
    int trainCyc = -1; //Vorgabe: -1 oder die Nummer
    int trainUic = -1; //Vorgabe: -1 oder die Nummer

    /**
     * Filled only by restoreLastTrain from cached arrival-station keys; while not null and no
     * train number is set, its first entry becomes the start and prearrivalTime the request time.
     */
    private Location2[] arrivalStations = null; // Vorgabe null / Ankunftsstationen
    /**
     * Decides which field a mode-10 station pick fills: 1 routes it to mode 1 (start), 2 to mode 2
     * (destination); onStationSelected flips it after each pick so picks alternate start, then
     * destination.
     */
    private int stationSource = 1;
    /**
     * Set when a start was picked from an outside flow (mode 3) so the next onShowContent keeps
     * stationSource at 2 and the next pick goes to the destination.
     */
    private boolean returnedFromSelection = false;

    private ListItem searchButton; // Badge: Suchen (Verbindung)
    private ListItem nowButton; // Badge: Jetzt
    private ListItem othersButton; // Badge: Weitere Textoptionen
    private ListItem favButton; //  Badge: Favoriten
    private ListItem homeButton; // Badge: Home
    private ListItem backConButton; // Badge: Rückverbindung
    private ListItem departureArrivalButton; // Abfahrt | Ankunft
    private ListItem localButton; //  Badge: lokale Suche
    private CheckBoxArea sotOption; // Checkbox SOT
    private CheckBoxArea unsharpOption; // Checkbox Unscharf
    private ListItem anabButton; // Badge: ANAB
    private ListItem newsButton; // Badge: News
    private GpsLocationTracker locationTimer;
    private InputField startField; // Eingabefeld Start
    private ListItem startLabel; // Start:
    private InputField destField; // Eingabefeld Ziel
    private DateTimeField dateField; // allgemeine Datum/Zeit-Sektion
    /**
     * End time of the last used train; updateView compares it with now to decide whether the
     * last-train menu entry is offered.
     */
    private TalnolorDateTime trainEndTime;
    private String lastTrainName;
    private ListItem optionsButton; // Anzeige der gewählten Optionen
    /**
     * Options screen that reads from and writes into ConnectionRequest objects, and receives every
     * command and station mode this class does not handle itself.
     */
    private ConnectionOptionsScreen contentAdapter;
    private ListItem titleView; // Titelzeile

    /**
     * Creates the commands, buttons and fields, restores stored stations, time and train end from
     * the cache, and lays out the form in a fixed order: start field, start label, destination,
     * date, optional options row, optional SOT and unsharp checkboxes, separator, search button,
     * separator.
     */
    public ConnectionRequestScreen(AppContext context) {
        super(context);
        AppHelper.applyIcon(homeCommand, new CachedImage(talnolorContext, "haf_options", "HOME"));
        AppHelper.applyIcon(backConCommand, new CachedImage(talnolorContext, "haf_options", "RETURN"));
        AppHelper.applyIcon(updateCommand, new CachedImage(talnolorContext, "haf_options", "REFRESH"));
        AppHelper.applyIcon(offlineCommand, new CachedImage(talnolorContext, "haf_options", "OFFLINE"));
        AppHelper.applyIcon(resetCommand, new CachedImage(talnolorContext, "haf_options", "DELETE"));
        addMenuItem(okCommand);
        addMenuItem(backCommand);
        // The home command is only added to the menu when the controller reports that a
        // bring-me-home search is available.
        if(talnolorContext.getController().bringMeHomeAvailable()) {
            addMenuItem(homeCommand);
        }
        addMenuItem(backConCommand);
        addMenuItem(resetCommand);
        setMenuListener(this);
        // With REQUEST_WITH_FAVORITES set to "1", the screen gains a tab page of two
        // FavoritesScreen lists and switches to the tabbed content layout.
        if("1".equals(talnolorContext.getController().getConfig("REQUEST_WITH_FAVORITES"))) {
            FavoritesScreen favs = new FavoritesScreen(talnolorContext, 3, 0, this);
            FavoritesScreen loc = new FavoritesScreen(talnolorContext, 1, 0, this);
            setMenuDelegate(new TabFragmentPage(talnolorContext, new TalnolorFragment[] { favs, loc }, new String[] { Texts.getText("LOC_TITLE"), Texts.getText("OV_SHORT") }));
            setContainerId(de.talnolor.android.dbzugradarpv.R.layout.haf_mainview_scrollview_content_tab_content);
        }
        searchButton = new ListItem(talnolorContext, Texts.getText("CR_SEARCH"));
        nowButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "JETZT"), Texts.getText("TIM_NOW"));
        othersButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "OTHERS"), Texts.getText("REQ_TITLE"));
        favButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "FAV"), Texts.getText("FAVORITEN"));
        homeButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "OTHERS"), Texts.getText("REQ_HOME"));
        backConButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "OTHERS"), Texts.getText("CMD_CR_BACKCON"));
        departureArrivalButton = new ListItem(talnolorContext, new CachedImage[]{new CachedImage(talnolorContext, "haf_buttons", "UNKNOWN")
        }, new String[]{Texts.getText("DEPARTURE"), " | ", Texts.getText("ARRIVAL")}, new String[]{"BR", "  ", "BL"});
        localButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "REQ_LOCAL"), Texts.getText("REQ_LOCAL"));
        sotOption = new CheckBoxArea(talnolorContext, Texts.getText("SOTREQUEST"), "sot", "0");
        unsharpOption = new CheckBoxArea(talnolorContext, Texts.getText("UNSHARP_SEARCH"), "unsharp", "0");
        anabButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "ANAB"), Texts.getText("ANAB_TITLE"));
        newsButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "NEWS"), Texts.getText("NEWS_FEED_HM"));

        locationTimer = GpsLocationTracker.getInstance(talnolorContext);

        // The same named cache is used by onHideContent, onStationSelected, setTrain and
        // restoreLastTrain, so keys written here survive between screen instances.
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
        // The display value passed to both input fields depends only on AppHelper.busy.
        int sh = 0;
        if(AppHelper.busy) {
            sh = 3;
        }
        else {
            sh = 6;
        }
        startField = new InputField(talnolorContext, null, "abItem", "", sh, 0, this);
        startField.setStationName(Texts.getText("CR_START"));
        startField.setIcon(new CachedImage(talnolorContext, "haf_currpos"));
        startField.setLongClickAction(startHomeCommand);
        startField.setDefaultText("3");
        startField.setStyle("TA_DEP");
        // Without controller filter support, both fields are limited to one filter type.
        if(!talnolorContext.getController().supportsFilter()) {
            startField.setFilterTypes(new int[] { 1 });
        }
        startField.setVisible(true);
        // Result modes 1 and 2 match the onStationSelected modes that fill the start and
        // destination fields respectively.
        startField.setResultMode(1);
        startLabel = new ListItem(talnolorContext, null, new String[] { Texts.getText("CR_START") }, null);
        startLabel.setStyle("TA_DEP");
        startLabel.setIcon(new CachedImage(talnolorContext, "haf_buttons", "DELETE"));
        startLabel.setVisible(false);
        startLabel.setLongClickAction(emptyCommand2);
        destField = new InputField(talnolorContext, null, "anItem", "", sh, 0, this);
        destField.setStationName(Texts.getText("CR_ZIEL"));
        destField.setIcon(new CachedImage(talnolorContext, "haf_oppdir"));
        destField.setLongClickAction(backConCommand);
        destField.setDefaultText("4");
        destField.setStyle("TA_ARR");
        if(!talnolorContext.getController().supportsFilter()) {
            destField.setFilterTypes(new int[] { 1 });
        }
        destField.setResultMode(2);
        // A stored start is only restored when StopCache still knows it; a stored current-position
        // entry also starts location tracking at once.
        String str = cache.getString("beginn");
        if(str != null && StopCache.getStation(talnolorContext, str) != null) {
            // 98: aktuelle Position, dafür GPS starten
            if(StopCache.getStation(talnolorContext, str).getType() == 98) {
                locationTimer.requestLocation(90000L, 60000L);
            }
            startField.setTag(StopCache.getStation(talnolorContext, str));
        }
        str = cache.getString("ende");
        if(str != null && StopCache.getStation(talnolorContext, str) != null) {
            if(StopCache.getStation(talnolorContext, str).getType() == 98) {
                locationTimer.requestLocation(90000L, 60000L);
            }
            destField.setTag(StopCache.getStation(talnolorContext, str));
        }
        // Second check on the restored tags: if a tag no longer resolves to a station, the cached
        // key is removed and the field emptied so a stale name is not shown.
        if(startField.getTag() != null && StopCache.getStation(talnolorContext, (String)startField.getTag()) == null) {
            cache.remove("beginn");
            startField.setText("");
        }
        if(destField.getTag() != null && StopCache.getStation(talnolorContext, (String)destField.getTag()) == null) {
            cache.remove("ende");
            destField.setText("");
        }
        String tStart = Texts.getText("CR_START");
        String tEnd = Texts.getText("CR_ZIEL");
        // Both fields get descriptions padded with the longer of the two labels, so start and
        // destination labels take the same width whatever the translation.
        String fillStrg = TalnolorUtils.longestString(new String[] { tStart, tEnd });
        startField.setDescriptions(new String[] { "BL" + fillStrg + "  ", "  " });
        startLabel.setDescriptions(new String[] { "  " });
        destField.setDescriptions(new String[] { "BL" + fillStrg + "  ", "  " });
        Vector items = new Vector();
        items.addElement(startField);
        items.addElement(startLabel);
        items.addElement(destField);
        // The request time defaults to now and is replaced by the stored "time" millis when
        // present; Long.parseLong throws if the stored text is not a number.
        TalnolorDateTime reqTime = new TalnolorDateTime();
        String savedVal = cache.getString("time");
        if(savedVal != null) {
            long savedTime = Long.parseLong(savedVal);
            reqTime = new TalnolorDateTime();
            reqTime.setMillis(savedTime);
        }
        // Without a stored train end, trainEndTime is set to millis 0 so updateView can always
        // read it without a null check.
        savedVal = cache.getString("trainend");
        if(savedVal != null) {
            long savedTime = Long.parseLong(savedVal);
            trainEndTime = new TalnolorDateTime();
            trainEndTime.setMillis(savedTime);
        }
        else {
            trainEndTime = new TalnolorDateTime();
            trainEndTime.setMillis(0L);
        }
        lastTrainName = cache.getString("trainname");
        dateField = new DateTimeField(talnolorContext, Texts.getText("CAL_TIMEDATE") + "   ", "inputDate", "", true, "", "", this);
        dateField.setTag(reqTime);
        dateField.setDescriptions(new String[] { "BL", "  " });
        dateField.setStyle("TA_DATE_TIME");
        // Local "now" item placed inside the date field, bound to nowCommand; the options item and
        // optionsCommand are added only when options live in a separate view.
        ListItem nowButton = new ListItem(talnolorContext, Texts.getText("TIM_NOW"));
        nowButton.setStyle("TA_NOW");
        if(talnolorContext.getController().separateOptionsView()) {
            ListItem transOpts = new ListItem(talnolorContext, Texts.getText("CMD_OPTION"));
            transOpts.setStyle("TA_OPTION");
            dateField.setSubItems(new ListItem[] { nowButton, transOpts }, new Command[] { nowCommand, optionsCommand }, false, this);
        }
        else {
            dateField.setSubItems(new ListItem[] { nowButton }, new Command[] { nowCommand }, false, this);
        }
        items.addElement(dateField);
        // The options summary row starts hidden; updateView shows it only when the request
        // describes at least one chosen option.
        if(talnolorContext.getController().separateOptionsView()) {
            optionsButton = new ListItem(talnolorContext, "");
            optionsButton.setStyle("TA_OPTION");
            optionsButton.setDescriptions(new String[] { "  " });
            optionsButton.setTextSize(7);
            optionsButton.setVisible(false);
            optionsButton.setLongClickAction(resetProductsCommand);
            items.addElement(optionsButton);
        }
        departureArrivalButton.setStyle("TA_DATE_TIME_ANAB");
        contentAdapter = new ConnectionOptionsScreen(talnolorContext, this);
        // With a separate options view the options screen is set up as its own fragment, otherwise
        // its controls are added into this item list.
        if(talnolorContext.getController().separateOptionsView()) {
            contentAdapter.setupScreen(items, (TalnolorFragment)this);
        }
        else {
            contentAdapter.buildOptionsMenu(items, this);
        }
        // The SOT and unsharp checkboxes appear only when the controller has the matching URL key.
        if(talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_SOT")) {
            sotOption.setStyle("TA_BUTTON_TYPE2");
            items.addElement(sotOption);
        }
        if(talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_UNSHARP")) {
            unsharpOption.setStyle("TA_LIST_INFO");
            items.addElement(unsharpOption);
        }
        ListItem seperator = new ListItem(talnolorContext, "");
        seperator.setSelection("no select");
        seperator.setStyle("TA_SEPARATOR");
        items.addElement(seperator);
        searchButton.setStyle("TA_SHOW");
        searchButton.setTextSize(15);
        items.addElement(searchButton);
        seperator = new ListItem(talnolorContext, "");
        seperator.setSelection("no select");
        seperator.setStyle("TA_SEPARATOR");
        items.addElement(seperator);
        // The vector is copied into an array because showTabs takes a ListItem array; the start
        // field is selected first so input begins there.
        ListItem[] content = new ListItem[items.size()];
        items.copyInto(content);
        showTabs(content);
        selectTabItem(startField);
        searchButton.setStyle("TA_SHOW");
        titleView = new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("CR_TITEL"));
        setSingleTab(titleView);
    }

    /**
     * On leaving the screen the refresh timer is stopped, resolvable stations and the request time
     * are stored, and GPS tracking stops unless a progress dialog is still showing.
     */
    @Override
    public void onHideContent() {
        super.onHideContent();
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
        if(StopCache.getStation(talnolorContext, (String)startField.getTag()) != null) {
            cache.putString("beginn", (String)startField.getTag());
        }
        if(StopCache.getStation(talnolorContext, (String)destField.getTag()) != null) {
            cache.putString("ende", (String)destField.getTag());
        }
        // While SOT is on the date field holds a forced now, so savedTime, the user's own time, is
        // stored instead.
        if(((String[])sotOption.getTag())[1].equals("1")) {
            cache.putString("time", String.valueOf(savedTime.getMillis()));
        }
        else {
            cache.putString("time", String.valueOf(((TalnolorDateTime)dateField.getTag()).getMillis()));
        }
        if(AppHelper.progressDialog == null || !AppHelper.progressDialog.isShowing()) {
            locationTimer.stop();
        }
    }

    /**
     * Recomputes visibility, menu entries, currentMode, SOT time limits and the options summary
     * from the current fields and train state, then redraws; nearly every state change in this
     * class ends here.
     */
    public void updateView() {
        ConnectionRequest connRequest = buildConnection();
        // The card sub-item is cleared first and only added back in MODE_CARD, and the last-train
        // entry is removed first so it is never listed twice.
        searchButton.setSubItems(null, null, false, this);
        removeMenuItem(lastTrainCommand);
        // With a train chosen the start label showing the train name replaces the start field, and
        // return connection and SOT are hidden since the start comes from the train.
        if(trainName != null) {
            startField.setVisible(false);
            startLabel.setVisible(true);
            startLabel.setTitles(new String[] { trainName });
            removeMenuItem(backConCommand);
            sotOption.setVisible(false);
        }
        else {
            startField.setVisible(true);
            startLabel.setVisible(false);
            addMenuItem(backConCommand);
            // letzter Zug wird bis 120 Minuten nach seinem Ende angeboten
            if(new TalnolorDateTime().getMinutes() < trainEndTime.getMinutes() + 120 && lastTrainName != null) {
                lastTrainCommand = new Command(Texts.getText("LAST_TRAIN") + " " + lastTrainName, Command.SCREEN, 12);
                AppHelper.applyIcon(lastTrainCommand, new CachedImage(talnolorContext, "haf_options", "LASTTRAIN"));
                addMenuItem(lastTrainCommand);
            }
            sotOption.setVisible(true);
        }
        // The request counts as complete when both field tags are non-empty, or when a train is
        // chosen and only the destination tag is non-empty.
        if(destField.getTag() != null && ((String)destField.getTag()).length() != 0 && startField.getTag() != null && ((String)startField.getTag()).length() != 0
                || trainName != null && destField.getTag() != null && ((String)destField.getTag()).length() != 0) {
            // MODE_CARD needs online use allowed, a request, an SOT context if SOT is set, and
            // either a valid stored relation or an offline plan that can answer it.
            if(!"1".equals(talnolorContext.getController().getConfig("OFFLINE_ONLY")) && connRequest != null && (!connRequest.isSot() || connRequest.getSotContext() != null)
                    && (RelationList.isRelationValid(talnolorContext, connRequest, null) || OfflinePlans.checkOfflineRequest(talnolorContext, connRequest))) {
                currentMode = MODE_CARD;
                ListItem cardItem = new ListItem(talnolorContext, "");
                cardItem.setIcon(new CachedImage(talnolorContext, "haf_buttons", "CARD"));
                cardItem.setStyle("TA_SHOW_RIGHT");
                searchButton.setSubItems(new ListItem[] { cardItem }, new Command[] { offlineCommand }, false, this);
                searchButton.setStyle("TA_SHOW_LEFT");
                if(SettingsScreen.isOfflineSearchEnabled(talnolorContext)) {
                    addMenuItem(offlineCommand);
                }
                // Refreshing is offered only when no offline plan answers the request and updates
                // are not blocked in settings.
                if(!OfflinePlans.checkOfflineRequest(talnolorContext, connRequest) && !SettingsScreen.isUpdateBlocked(talnolorContext)) {
                    addMenuItem(updateCommand);
                }
                else {
                    removeMenuItem(updateCommand);
                }
            }
            else {
                currentMode = MODE_SEARCH;
                searchButton.setStyle("TA_SHOW");
                removeMenuItem(offlineCommand);
                removeMenuItem(updateCommand);
            }
        }
        else {
            currentMode = MODE_INCOMPLETE;
            removeMenuItem(offlineCommand);
            removeMenuItem(updateCommand);
        }
        // With SOT on the time is kept within now to now plus 720 minutes: at now = 600, a shown
        // 1400 exceeds 1320 and a shown 590 is below 600, so both become now.
        if(((String[])sotOption.getTag())[1].equals("1")) {
            dateField.setNowSelected(true);
            TalnolorDateTime shownTime = (TalnolorDateTime)dateField.getTag();
            TalnolorDateTime now = new TalnolorDateTime();
            // SOT-Zeit nur zwischen jetzt und 12 Stunden später zulassen
            if(shownTime.getMinutes() < now.getMinutes() || shownTime.getMinutes() > now.getMinutes() + 720) {
                dateField.setTag(now);
            }
        }
        else {
            dateField.setNowSelected(false);
        }
        if(!dateField.isDeparture()) {
            departureArrivalButton.setColors(departureIcons);
            departureArrivalButton.setColors(departureIcons);
        }
        else {
            departureArrivalButton.setColors(arrivalIcons);
            departureArrivalButton.setColors(arrivalIcons);
        }
        // The options screen refreshes its product summary before the describe text is read below.
        contentAdapter.updateProductSummary();
        if(talnolorContext.getController().separateOptionsView()) {
            // describe returns the chosen options as text; an empty text hides the row and removes
            // its delete icon and reset long-click.
            String options = connRequest.describe(talnolorContext, true);
            boolean hasOptions = options.length() > 0;
            optionsButton.setSubtitle(options);
            optionsButton.setVisible(hasOptions);
            optionsButton.setIcon(hasOptions ? new CachedImage(talnolorContext, "haf_buttons", "DELETE") : null);
            optionsButton.setLongClickAction(hasOptions ? resetProductsCommand : null);
        }
        invalidateView();
    }

    /**
     * Dispatches menu, list and sub-item commands; okCommand is told apart by the selected list
     * item, and as && binds tighter than ||, each "command == X || command == okCommand &&
     * selected == Y" condition means X or a click on Y.
     */
    @Override
    public void onCommand(Command command, TalnolorFragment source) {
        ListItem selected = getCurrentTab();
        // While busy, a field keeps text focus only if it is the selected item, so typing does not
        // continue in a field the user has left.
        if(AppHelper.busy) {
            if(startField.hasTextFocus() && selected != startField) {
                startField.clearTextFocus();
            }
            else if(destField.hasTextFocus() && selected != destField) {
                destField.clearTextFocus();
            }
        }
        if(command == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(null, this, 9);
        }
        else if(command == submitCommand || command == DateTimeField.emptyCommand) {
            updateView();
        }
        else if(command == quitCommand) {
            ConfirmScreen confirm = new ConfirmScreen(talnolorContext, this, Texts.getText("ASK_QUIT"), 1, Texts.getText("CMD_YES"),
                    Texts.getText("CMD_NO"));
            talnolorContext.getTalnolorApp().dispatchAction(confirm);
        }
        else if(command == resumeCommand) {
            if(selected != dateField) {
                resetTimeToNow();
            }
            updateView();
        }
        else if(command == backConCommand || command == okCommand && selected == backConButton) {
            String start = (String)startField.getTag();
            // Each side is moved as a resolved station if StopCache knows it, as a new
            // current-position location if it equals the LOC_CURRENT text, and otherwise as plain
            // text.
            if(StopCache.getStation(talnolorContext, (String)destField.getTag()) != null) {
                startField.setTag(StopCache.getStation(talnolorContext, (String)destField.getTag()));
            }
            else if(((String)destField.getTag()).equals(Texts.getText("LOC_CURRENT"))) {
                Location2 current = new Location2();
                current.setType(98);
                startField.setTag(current);
            }
            else {
                startField.clearText();
                startField.setText((String)destField.getTag());
            }
            if(StopCache.getStation(talnolorContext, start) != null) {
                destField.setTag(StopCache.getStation(talnolorContext, start));
            }
            else if(start.equals(Texts.getText("LOC_CURRENT"))) {
                Location2 current = new Location2();
                current.setType(98);
                destField.setTag(current);
            }
            else {
                destField.clearText();
                destField.setText(start);
            }
            updateView();
            if(AppHelper.busy && talnolorContext.getTalnolorApp().getTopFragment(true) != this) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
            }
        }
        else if(command == okCommand && selected == sotOption) {
            // Ticking SOT saves the shown time and forces now; unticking restores the saved time
            // and also clears any chosen train.
            if(((String[])sotOption.getTag())[1].equals("1")) {
                savedTime = (TalnolorDateTime)dateField.getTag();
                dateField.setTag(new TalnolorDateTime());
                dateField.setNowSelected(true);
            }
            else {
                dateField.setTag(savedTime);
                dateField.setNowSelected(false);
                clearTrain();
            }
            updateView();
        }
        else if(command == emptyCommand2) {
            clearTrain();
            updateView();
        }
        else if(command == lastTrainCommand) {
            restoreLastTrain();
            updateView();
        }
        else if(command == okCommand && selected == searchButton) {
            // An incomplete form shows a message instead of searching; otherwise a tracking hit is
            // sent, plus a second one for SOT requests.
            if(currentMode == MODE_INCOMPLETE) {
                MessageDialog dialog = new MessageDialog(talnolorContext, Texts.getText("CR_TITEL"),
                        Texts.getText("CR_UNVOLLST"), this, 0);
                talnolorContext.getTalnolorApp().dispatchAction(dialog);
            }
            else {
                ProgressHelper.sendWebBug(talnolorContext, 1);
                ConnectionRequest request = buildConnection();
                if(request.isSot()) {
                    ProgressHelper.sendWebBug(talnolorContext, 3);
                }
                startSearch(request);
            }
        }
        else if(command == offlineCommand) {
            // Same request as a normal search but flagged offline, used by the card sub-item and
            // the offline menu entry.
            ConnectionRequest request = buildConnection();
            request.setOffline(true);
            startSearch(request);
        }
        else if(command == homeCommand || command == okCommand && selected == homeButton) {
            searchHome();
        }
        else if(command == startHomeCommand) {
            resetTimeToNow();
            Location2 current = new Location2();
            current.setType(98);
            // With filter support the current position is set as start directly through mode 1;
            // otherwise it is resolved first and the result goes through mode 0, the
            // item-selection path.
            if(talnolorContext.getController().supportsFilter()) {
                onStationSelected(current, 1);
            }
            else {
                Location2 picked = AppHelper.resolveLocationWithDefault(talnolorContext, current, this, this, 0);
                if(picked != null) {
                    onStationSelected(picked, 0);
                }
            }
        }
        else if(command == resetProductsCommand) {
            // Only the products are reset: a fresh request, with the VERB_DEF_RESET products if
            // configured, is applied to the options screen, stations stay as they are.
            ConnectionRequest request = new ConnectionRequest(new Location2(), new Location2(), new TalnolorDateTime());
            if(talnolorContext.getController().hasKey("VERB_DEF_RESET")) {
                request.setProducts(talnolorContext.getController().getConfig("VERB_DEF_RESET"));
            }
            contentAdapter.applyConnection(request);
            updateView();
        }
        else if(command == resetCommand) {
            // A fresh request with null start and target passed to setRequest clears both fields,
            // options and train, and sets the time to now.
            ConnectionRequest request = new ConnectionRequest(new Location2(), new Location2(), new TalnolorDateTime());
            request.setStart((Location2)null);
            request.setTarget((Location2)null);
            setRequest(request);
            if(AppHelper.busy) {
                showOnMap(false);
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
            }
        }
        else if(command == okCommand && selected == optionsButton || command == optionsCommand) {
            // When not busy the options screen is pushed onto the current stack; when busy it is
            // shown as a titled fragment.
            if(!AppHelper.busy) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(contentAdapter, this, 7);
            }
            else {
                contentAdapter.setTitle(Texts.getText("CMD_OPTION"));
                talnolorContext.getTalnolorApp().showFragment(contentAdapter);
            }
        }
        else if(command == okCommand && selected == newsButton) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(new NewsFeedController(talnolorContext, this), this, 7);
        }
        else if(command == okCommand && selected == nowButton || command == nowCommand) {
            // Both savedTime and the date field get now, so a later SOT untick also restores now.
            savedTime = new TalnolorDateTime();
            dateField.setTag(new TalnolorDateTime());
        }
        else if(command == okCommand && selected == othersButton) {
            talnolorContext.getTalnolorApp().openStackLater("home");
        }
        else if(command == okCommand && selected == favButton) {
            talnolorContext.getTalnolorApp().navigateTo(new FavoritesScreen(talnolorContext, 1, 2, null), null, "favorites", 12);
        }
        else if(command == okCommand && selected == localButton) {
            new Location2().setType(98);
            talnolorContext.getTalnolorApp().openStackLater("location");
        }
        else if(command == updateCommand) {
            // Stored relations matching start and destination are deleted first, so the refresh
            // search with refresh mode 1 cannot be answered from them.
            RelationList.deleteMatching(talnolorContext, StopCache.getStation(talnolorContext, (String)startField.getTag()),
                    StopCache.getStation(talnolorContext, (String)destField.getTag()), new TalnolorDateTime());
            ConnectionRequest request = buildConnection();
            request.setRefreshMode(1);
            ProgressHelper.sendWebBug(talnolorContext, 1);
            startSearch(request);
        }
        else if(command == okCommand && selected == departureArrivalButton) {
            // Flips between departure and arrival time; updateView then picks the matching color
            // set for the button.
            dateField.setDeparture(!dateField.isDeparture());
            updateView();
        }
        else if(command == okCommand && selected == anabButton) {
            talnolorContext.getTalnolorApp().openStackLater("departure");
        }
        else if(command == stationsCommand) {
            // The message lists the stored arrival stations, and closing it navigates back to this
            // screen.
            talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CR_START"), getArrivalStationsText(),
                    new NavigateCommand(talnolorContext, this, this, 9), 0));
        }
        else {
            // Anything not handled here, such as the options screen's own commands, goes to the
            // options screen.
            contentAdapter.onCommand(command, source);
        }
    }

    /**
     * Assembles the request from the fields: start and destination are resolved via StopCache, a
     * chosen train or arrival-station list overrides the start and time, unresolved names become
     * current position or free text, then SOT, train data and options are added.
     */
    private ConnectionRequest buildConnection() {
        Location2 start = StopCache.getStation(talnolorContext, (String)startField.getTag());
        Location2 dest = StopCache.getStation(talnolorContext, (String)destField.getTag());
        if(trainTrn != -1) {
            start = trainLocation;
        }
        else if(arrivalStations != null) {
            start = arrivalStations[0];
        }
        // Example: a start tag equal to the LOC_CURRENT text becomes a type 98 location; any other
        // unknown text like a typed street becomes a free-text location with that name.
        if(start == null) {
            if(((String)startField.getTag()).equals(Texts.getText("LOC_CURRENT"))) {
                start = new Location2();
                start.setType(98);
            }
            else {
                start = new Location2((String)startField.getTag());
                start.setFreeText(true);
            }
        }
        if(dest == null) {
            if(((String)destField.getTag()).equals(Texts.getText("LOC_CURRENT"))) {
                dest = new Location2();
                dest.setType(98);
            }
            else {
                dest = new Location2((String)destField.getTag());
                dest.setFreeText(true);
            }
        }
        TalnolorDateTime selectedTime = (TalnolorDateTime)dateField.getTag();
        // Time order: train start time when a train number is set, else prearrivalTime when
        // arrival stations exist, else the date field.
        TalnolorDateTime time = trainTrn != -1 ? trainStartTime : arrivalStations != null ? prearrivalTime : selectedTime;
        ConnectionRequest request = new ConnectionRequest(start, dest, time);
        request.setDeparture(dateField.isDeparture());
        if(((String[])sotOption.getTag())[1].equals("1")) {
            request.setSot(true);
        }
        if(trainTrn != -1) {
            request.setTrainInfo(trainTrn, trainCyc, trainUic, trainName, trainLocation, trainStartTime);
        }
        else if(arrivalStations != null) {
            request.setTrainStops(trainName, arrivalStations);
        }
        // The options screen writes products and other options last, after start, target, time and
        // train data are set.
        contentAdapter.writeToConnection(request);
        return request;
    }

    /**
     * Modes from field pickers and other screens: 0 opens an item selection, 10 routes to 1 or 2
     * by stationSource, 1 and 3 set the start, 2 and 4 set the destination, 6 sets the home
     * destination; other modes go to the options screen. Resolvable stations are then stored and
     * the view updated.
     */
    @Override
    public void onStationSelected(Location2 location, int mode) {
        if(location != null && location.getType() == 98) {
            locationTimer.requestLocation(90000L, 60000L);
        }
        if(mode == 0) {
            // Opens ItemSelectionTask with this screen as listener; its result arrives later
            // through another call of this method.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(new ItemSelectionTask(talnolorContext, location, this, 3, this, 2, ""), this, 7);
        }
        else if(mode == 10) {
            onStationSelected(location, stationSource);
        }
        else if(mode == 3) {
            // Mode 3 comes from a flow outside this screen: besides setting the start it resets
            // the time, marks the return for onShowContent and navigates back to the connection
            // stack.
            stationSource = 2;
            returnedFromSelection = true;
            if(location != null) {
                resetTimeToNow();
                startField.setTag(location);
                showOnMap(false);
            }
            selectTabItem(destField);
            talnolorContext.getTalnolorApp().navigateTo(this, null, "connection", 12);
        }
        else if(mode == 1) {
            stationSource = 2;
            startField.setTag(location);
            selectTabItem(destField);
        }
        else if(mode == 4) {
            // Mode 4 is the destination counterpart of mode 3 and also zooms the map to both
            // points.
            stationSource = 1;
            selectTabItem(searchButton);
            if(location != null) {
                resetTimeToNow();
                destField.setTag(location);
                showOnMap(true);
            }
            talnolorContext.getTalnolorApp().navigateTo(this, null, "connection", 12);
        }
        else if(mode == 2) {
            stationSource = 1;
            destField.setTag(location);
            selectTabItem(searchButton);
        }
        else if(mode == 6) {
            // Mode 6 is the home selection started by searchHome: the location is passed to a
            // SettingsScreen with mode 1, then searchHome runs again.
            resetTimeToNow();
            destField.setTag(location);
            new SettingsScreen(talnolorContext, null).onStationSelected(location, 1);
            searchHome();
        }
        else {
            contentAdapter.onStationSelected(location, mode);
        }
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
        if(StopCache.getStation(talnolorContext, (String)startField.getTag()) != null) {
            cache.putString("beginn", (String)startField.getTag());
        }
        if(StopCache.getStation(talnolorContext, (String)destField.getTag()) != null) {
            cache.putString("ende", (String)destField.getTag());
        }
        updateView();
    }

    /**
     * Only acts while AppHelper.busy; clears pending map points and marks start and target,
     * treating an origin of 0,0 as having no coordinates.
     */
    private void showOnMap(boolean zoom) {
        if(AppHelper.busy) {
            ConnectionRequest request = buildConnection();
            talnolorContext.getTalnolorApp().getMapFragment().removePendingPoints();
            if(request.getStart() != null && (request.getStart().getOriginX() != 0 || request.getStart().getOriginY() != 0)) {
                talnolorContext.getTalnolorApp().getMapFragment().applyImage(request.getStart(), new CachedImage(talnolorContext, "haf_location_start"), true);
            }
            if(request.getTarget() != null && (request.getTarget().getOriginX() != 0 || request.getTarget().getOriginY() != 0)) {
                talnolorContext.getTalnolorApp().getMapFragment().applyImage(request.getTarget(), new CachedImage(talnolorContext, "haf_location_target"), true);
            }
            // Zooming to both points requires both to have coordinates and zoom true; with only
            // one known point, markers are placed without zooming.
            if(request.getStart() != null && (request.getStart().getOriginX() != 0 || request.getStart().getOriginY() != 0) && request.getTarget() != null
                    && (request.getTarget().getOriginX() != 0 || request.getTarget().getOriginY() != 0) && zoom) {
                talnolorContext.getTalnolorApp().getMapFragment().addAll(new Location2[] { request.getStart(), request.getTarget() });
            }
        }
    }

    /**
     * Resets stationSource to 1 unless a start was just picked, restarts tracking when either
     * field text contains the GPS position text, updates the map and view, and schedules the
     * minute refresh.
     */
    @Override
    public void onShowContent() {
        stationSource = 1;
        if(returnedFromSelection) {
            returnedFromSelection = false;
            stationSource = 2;
        }
        super.onShowContent();
        if(destField != null && destField.getValue() != null) {
            String text = destField.getValue();
            if(text != null && text.indexOf(Texts.getText("GPS_POS")) != -1) {
                locationTimer.requestLocation(90000L, 60000L);
            }
        }
        if(startField != null && startField.getValue() != null) {
            String text = startField.getValue();
            if(text != null && text.indexOf(Texts.getText("GPS_POS")) != -1) {
                locationTimer.requestLocation(90000L, 60000L);
            }
        }
        // The map is redrawn while busy unless the connection stack's top fragment is a
        // ConnectionOverview.
        if(AppHelper.busy && !(talnolorContext.getTalnolorApp().getTopFragmentOfStack("connection") instanceof ConnectionOverview)) {
            showOnMap(false);
        }
        updateView();
        DelayedTask task = new DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        // zur nächsten vollen Minute aktualisieren
        refreshTimer.schedule(task, 60000L - new Date().getTime() % 60000L);
    }

    /**
     * Callback for dialogs opened with this screen as listener: id 0 confirmed triggers an update
     * search, id 1, the quit confirmation, exits the process; a decline of either returns to this
     * screen.
     */
    @Override
    public void onToggle(boolean confirmed, int id) {
        if(confirmed) {
            switch(id) {
                case 0:
                    onCommand(updateCommand, this);
                    break;
                case 1:
                    System.exit(0);
                    break;
                default:
                    break;
            }
        }
        else {
            switch(id) {
                case 0:
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
                    break;
                case 1:
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without a stored home, opens a location finder whose result comes back as mode 6; with a
     * home, searches from the current position to home at the current time.
     */
    public void searchHome() {
        Location2 home = SettingsScreen.getHomeLocation(talnolorContext);
        if(home == null) {
            LocationFinderScreen finder = new LocationFinderScreen(talnolorContext, Texts.getText("TMH_HOME_SELECT"), this, this, 6, null, null, false);
            if(AppHelper.busy) {
                finder.setTitle(Texts.getText("TMH_HOME_SELECT"));
                talnolorContext.getTalnolorApp().showFragment((TalnolorFragment)finder);
            }
            else {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(finder, null, 7);
            }
        }
        else {
            Location2 current = new Location2();
            current.setType(98);
            ConnectionRequest request = new ConnectionRequest(current, home, new TalnolorDateTime());
            // The fields are filled first so the form shows the home request while the search
            // runs.
            setRequest(request);
            talnolorContext.getTalnolorApp().navigateTo(this, null, "connection", 12);
            ConnectionRequestTask.startConnectionSearch(talnolorContext, request, this, null, "connection");
        }
    }

    /**
     * Loads a request into the form: stations, options, SOT and unsharp state, departure flag and
     * time; a request without a train number clears any chosen train.
     */
    public void setRequest(ConnectionRequest request) {
        startField.setTag(request.getStart());
        destField.setTag(request.getTarget());
        contentAdapter.applyConnection(request);
        if(request.getTrainNr() == -1) {
            clearTrain();
        }
        if(request.isSot()) {
            savedTime = new TalnolorDateTime();
            sotOption.setEnabledState(true);
            dateField.setNowSelected(true);
        }
        else {
            sotOption.setEnabledState(false);
            dateField.setNowSelected(false);
        }
        if(request.isUnsharp()) {
            unsharpOption.setEnabledState(true);
        }
        else {
            unsharpOption.setEnabledState(false);
        }
        dateField.setDeparture(request.isDeparture());
        TalnolorDateTime time = request.getRequestTime();
        // A request without a time keeps the date field value.
        if(time != null) {
            dateField.setTag(time);
        }
        selectTabItem(searchButton);
        updateView();
    }

    /**
     * The input fields are only reconfigured when orientation or hard-keyboard state differ from
     * the stored configuration or none is stored yet; the options screen and superclass are always
     * notified.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if(this.configuration == null || this.configuration.orientation != configuration.orientation
                || this.configuration.hardKeyboardHidden != configuration.hardKeyboardHidden) {
            destField.applyConfiguration(configuration.orientation, configuration.hardKeyboardHidden);
            startField.applyConfiguration(configuration.orientation, configuration.hardKeyboardHidden);
        }
        contentAdapter.onConfigurationChanged(configuration);
        super.onConfigurationChanged(configuration);
    }

    /**
     * Any tab page change returns to this screen in the current stack.
     */
    @Override
    public void onPageChanged(int id) {
        talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
    }

    /**
     * After a value change, SOT keeps the time in its allowed window, and with a train chosen
     * always resets it to now; the refresh timer is then restarted.
     */
    @Override
    public void onValueChanged(int id) {
        super.onValueChanged(id);
        if(((String[])sotOption.getTag())[1].equals("1")) {
            TalnolorDateTime shownTime = (TalnolorDateTime)dateField.getTag();
            TalnolorDateTime now = new TalnolorDateTime();
            if(trainName != null || shownTime.getMinutes() < now.getMinutes() || shownTime.getMinutes() > now.getMinutes() + 720) {
                dateField.setTag(now);
            }
        }
        // The old timer is cancelled before a new one is made, so only one refresh is pending at a
        // time.
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        DelayedTask task = new DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        refreshTimer.schedule(task, 60000L - new Date().getTime() % 60000L);
    }

    /**
     * Stores the train in fields and cache and removes the arrival-station keys, so
     * restoreLastTrain later takes the train-number branch; also turns SOT on, saves the shown
     * time, forces now and hides the departure/arrival choice.
     */
    public void setTrain(int trainTrn, int trainCyc, int trainUic, String trainName, Location2 trainLocation, TalnolorDateTime trainStartTime, TalnolorDateTime trainEndTime) {
        this.trainTrn = trainTrn;
        this.trainCyc = trainCyc;
        this.trainUic = trainUic;
        this.trainName = trainName;
        lastTrainName = trainName;
        this.trainLocation = trainLocation;
        this.trainStartTime = trainStartTime;
        this.trainEndTime = trainEndTime;
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
        cache.putString("trainname", trainName);
        cache.putString("trainend", String.valueOf(trainEndTime.getMillis()));
        cache.putString("traintrn", String.valueOf(trainTrn));
        cache.putString("traincyc", String.valueOf(trainCyc));
        cache.putString("trainuic", String.valueOf(trainUic));
        cache.putString("trainlocationname", trainLocation.getName());
        cache.putString("trainlocation", trainLocation.toDelimitedString());
        cache.putString("trainstart", String.valueOf(trainStartTime.getMillis()));
        cache.remove("trainprearrival");
        cache.remove("amountarrstationskey");
        sotOption.setEnabledState(true);
        savedTime = (TalnolorDateTime)dateField.getTag();
        dateField.setTag(new TalnolorDateTime());
        dateField.setNowSelected(true);
        dateField.setDepartureArrivalVisible(false);
    }

    /**
     * Drops all train and arrival-station data and restores SOT off, user time mode and the
     * departure/arrival choice; callers call updateView afterwards.
     */
    public void clearTrain() {
        trainTrn = -1;
        trainCyc = -1;
        trainUic = -1;
        trainName = null;
        trainLocation = null;
        trainStartTime = null;
        arrivalStations = null;
        sotOption.setEnabledState(false);
        dateField.setNowSelected(false);
        dateField.setDepartureArrivalVisible(true);
        removeMenuItem(stationsCommand);
    }

    /**
     * Rebuilds the last train from the cache, either as an arrival-station list when
     * "amountarrstationskey" exists or as train numbers, location and start time; the parse calls
     * need the keys written by setTrain or the arrival-station keys to be present.
     */
    public void restoreLastTrain() {
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
        trainName = cache.getString("trainname");
        String endVal = cache.getString("trainend");
        if(endVal != null) {
            long endMillis = Long.parseLong(endVal);
            trainEndTime = new TalnolorDateTime();
            trainEndTime.setMillis(endMillis);
        }
        if(cache.contains("amountarrstationskey")) {
            long prearrivalMillis = Long.parseLong(cache.getString("trainprearrival"));
            prearrivalTime = new TalnolorDateTime();
            prearrivalTime.setMillis(prearrivalMillis);
            // Example: an amount of 3 reads arrstationname.0 to .2, arrstation.0 to .2 and
            // arrstationlead.0 to .2, each lead time parsed as an int.
            arrivalStations = new Location2[Integer.parseInt(cache.getString("amountarrstationskey"))];
            for(int i = 0; i < arrivalStations.length; i++) {
                arrivalStations[i] = Location2.fromDelimited(cache.getString("arrstationname." + i), cache.getString("arrstation." + i));
                arrivalStations[i].setLeadTime(Integer.parseInt(cache.getString("arrstationlead." + i)));
            }
            trainTrn = -1;
            trainCyc = -1;
            trainUic = -1;
            trainLocation = null;
            trainStartTime = null;
            addMenuItem(stationsCommand);
        }
        else {
            trainTrn = Integer.parseInt(cache.getString("traintrn"));
            trainCyc = Integer.parseInt(cache.getString("traincyc"));
            trainUic = Integer.parseInt(cache.getString("trainuic"));
            trainLocation = Location2.fromDelimited(cache.getString("trainlocationname"), cache.getString("trainlocation"));
            String startVal = cache.getString("trainstart");
            if(startVal != null) {
                long startMillis = Long.parseLong(startVal);
                trainStartTime = new TalnolorDateTime();
                trainStartTime.setMillis(startMillis);
            }
            arrivalStations = null;
            removeMenuItem(stationsCommand);
        }
        // The shown time is only saved when SOT is off; if SOT is already on, the date field holds
        // a forced now and savedTime is kept.
        if(!((String[])sotOption.getTag())[1].equals("1")) {
            savedTime = (TalnolorDateTime)dateField.getTag();
        }
        sotOption.setEnabledState(true);
        dateField.setNowSelected(true);
        dateField.setDepartureArrivalVisible(false);
    }

    /**
     * One line per arrival station as name, info text in parentheses and a newline; an empty
     * string when there are none.
     */
    private String getArrivalStationsText() {
        StringBuffer buffer = new StringBuffer();
        if(arrivalStations != null) {
            for(int i = 0; i < arrivalStations.length; i++) {
                Location2 station = arrivalStations[i];
                buffer.append(station.getName() + " (" + station.getInfoText() + ")\n");
            }
        }
        return buffer.toString();
    }

    private void resetTimeToNow() {
        TalnolorDateTime now = new TalnolorDateTime();
        dateField.setTag(now);
        savedTime = now;
    }

    /**
     * Via items are compacted and the configured DEFREQTYPE variant is set before the search
     * starts.
     */
    private void startSearch(ConnectionRequest request) {
        contentAdapter.compactViaItems();
        request.setRequestVariant(talnolorContext.getController().getConfig("DEFREQTYPE"));
        ConnectionRequestTask.startSearchWithDefaults(talnolorContext, request, this);
    }

    /**
     * Attaching this screen to itself is ignored; any other child refreshes the view before the
     * superclass is told.
     */
    @Override
    public void onChildAttached(TalnolorFragment fragment) {
        if(fragment != this) {
            updateView();
            super.onChildAttached(fragment);
        }
    }
}
