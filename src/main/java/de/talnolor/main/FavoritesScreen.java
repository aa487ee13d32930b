/*
 * Lists stored connection requests, or stored stations in mode 3, and lets the user open, mark,
 * delete or rename them; its static methods maintain the stores behind that list.
 * "favoritenlist_reqp" maps each key to request parameters. "favoritenlist_data" keeps ISFAVORITE,
 * TIMESTAMP and USAGELEVEL values under the key plus that suffix. "favoritenloc" holds marked
 * station names, and "favoritenlist1" is the older format, read only by migrateStorage and its
 * helpers. The write methods bump the static lastChangeTime, which reloadIfStale compares with
 * lastLoadTime. Rebuilding runs loadList on a new thread through run(), picked by loadState, while
 * onCommand, onToggle and onPageChanged handle menus and dialog results.
 */
package de.talnolor.main;

import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.ShortcutDialogPage;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.Texts;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves as the menu listener, page listener, station-select listener and flag listener for the
 * dialogs it opens. It is also the Runnable whose run() rebuilds the list away from the calling
 * thread.
 */
public class FavoritesScreen extends InputScreen implements ActionListener,
        PageListener, StationSelectListener, FlagChangeListener, Runnable {
    /**
     * Rows last handed to showTabs, including header, placeholder, separator and legend rows.
     * filterList filters this array, so it must be set before any filtering.
     */
    private ListItem[] items = null;

    /**
     * Only the sorted data rows, copied before loadList inserts header rows at the top. A row's
     * screen position is therefore its index here plus headerCount, which the mark-favourite
     * branch uses for animateChange.
     */
    private Vector listItems;

    /**
     * True until loadList has finished. While it is true, onCommand drops every row-based command
     * in an empty branch, so no half-built row can be opened.
     */
    private boolean loading = true;

    /**
     * Key of the entry the user asked to delete. It is set before ConfirmScreen number 1 is shown,
     * and run() consumes and clears it with loadState 1.
     */
    private String pendingDelete = null;
    
    /**
     * Starts at 1 so that a fresh screen, whose lastLoadTime is 0, reloads on first show in the
     * connection modes (0 < 1). Static and shared by all instances, so a change made through one
     * screen makes every other screen stale.
     */
    private static long lastChangeTime = 1;

    /**
     * Mode 1 lists requests whose type is not 1, mode 2 lists only type 1 requests, mode 3 lists
     * stations, and modes 0 and -1 list every stored request.
     */
    private final int modeFirst = 1;

    private final int modeSecond = 2;

    private final int modeThird = 3;

    private de.talnolor.framework.TalnolorFragment returnScreen = null;

    /**
     * Besides 0 to 3, the value -1 makes a choice open a ShortcutDialogPage and -2 hands the
     * chosen request to callback. Both of these strip the menu down to back and ok.
     */
    private int mode = 0;

    /**
     * With 1 the title is HISTORY and rows show the request time. With 2 only marked entries are
     * listed, plus a link to the history. With 0 marked entries sort first.
     */
    private int kind = 0;

    /**
     * 1 deletes pendingDelete, 2 deletes all entries and 3 only refreshes; after a delete it
     * returns to 0. reloadIfStale will not start a refresh while it is 1 or 2.
     */
    private int loadState;

    /**
     * compareItems reads it: 1 and 2 sort connection rows by their default text, 3 by squared
     * distance from posX/posY, 4 by usage level and then timestamp, and any other value by
     * timestamp, newest first.
     */
    private int sortOrder;

    /**
     * Latitude in millionths of a degree from the GPS tracker. compareItems compares it with a
     * station's getOriginY, while posY holds the longitude and is compared with getOriginX.
     */
    private int posX;

    private int posY;

    /**
     * The three sort commands store sort order 0, 1 or 2 and then replace this screen with a new
     * instance, so the constructor and loadList run again.
     */
    private Command cmdTime = new Command(Texts.getText("CMD_TIME"),
            Command.STYLE_DEFAULT, 4);

    private Command cmdStart = new Command(Texts.getText("CMD_START"),
            Command.STYLE_DEFAULT, 5);

    private Command cmdDest = new Command(Texts.getText("CMD_DEST"),
            Command.STYLE_DEFAULT, 6);

    private Command cmdDelete = new Command(Texts.getText("CMD_DELETE"),
            AppHelper.STYLE_ITEM, 8);

    private Command cmdDeleteAll = new Command(Texts.getText("CMD_DELETEFAVHIS"),
            Command.STYLE_DEFAULT, 10);

    private Command cmdDownload = new Command(
            Texts.getText("CMD_DOWNLOADFAV"), Command.STYLE_DEFAULT,
            2);

    /**
     * Added only outside modes 3, -1 and -2, and only when the controller has a FW server. It runs
     * openFavorite with p2w set.
     */
    private Command cmdCallP2w = new Command(Texts.getText("CALL_P2W"),
            AppHelper.STYLE_ITEM, 3);

    /**
     * Set by addConnectionItem when any listed request is synced. loadList then shows
     * syncMultipleEntry at the top for kinds other than 0 and at the bottom for kind 0.
     */
    boolean showNextEntry;

    /**
     * Rename dialog built by startEditStation. okCommand and cmdAbort only count when they come
     * from this dialog, and onToggle event 7 reads the new name from its first section.
     */
    private de.talnolor.android.dialog.SectionDialog inputDialog;

    /**
     * Station chosen in startEditStation or confirmDeleteStation. onToggle events 5 and 7 act on
     * it later, after the confirmation returns.
     */
    private Location2 selectedStation = null;

    // Fuer Detailknoepfe ...
    protected final Command cmdMarkFav = new Command(
            Texts.getText("CMD_MARKFAV"), AppHelper.STYLE_ITEM, 0);

    private final Command cmdDeleteItem = new Command(Texts.getText("CMD_DELETE"),
            AppHelper.STYLE_ITEM, 5);

    private final Command cmdEdit = new Command(Texts.getText("CMD_EDIT"),
            AppHelper.STYLE_ITEM, 6);

    private final Command cmdAbort = new Command(Texts.getText("CMD_ABORT"),
            Command.STYLE_CLOSE, 2);

    private ListItem selectHomeEntry;

    /**
     * Special rows are matched by identity in onCommand, so they trigger their own actions instead
     * of being read as stored keys.
     */
    private ListItem currentLocationEntry;

    private ListItem currentTripEntry;

    private ListItem currentLocationMapEntry;

    /**
     * Change time of the data snapshot shown, either StopCache.getLastUpdate in mode 3 or
     * getLatestChangeTime otherwise. reloadIfStale reloads when the source reports something
     * newer.
     */
    private long lastLoadTime = 0;

    /**
     * Shortcut dialog opened in mode -1. The back command closes it if one is open.
     */
    ShortcutDialogPage pendingRequest = null;

    private ListItem syncMultipleEntry;

    private ListItem historyEntry;

    /**
     * Number of rows loadList inserts above the data rows, such as current location, current trip
     * or the map entry. applyRowStyles and the reposition animation offset by it.
     */
    private int headerCount = 0;

    /**
     * When true, reloadIfStale reloads on every check while SettingsScreen has no home location.
     */
    private boolean pendingRefresh = false;

    /**
     * Receives the chosen request in mode -2 and the back action there. Without it, run() shows
     * only a hint dialog in mode -2.
     */
    private ResultConsumer callback = null;

    public FavoritesScreen(AppContext context, int mode, int kind,
            de.talnolor.framework.TalnolorFragment returnScreen, ResultConsumer callback) {
        super(context);
        // Set up before the fields below use talnolorContext and the list widgets.
        buildListInit();
        this.callback = callback;
        AppHelper.applyIcon(cmdDeleteAll, new CachedImage(talnolorContext, "haf_options", "DELETE"));
        syncMultipleEntry = new ListItem(talnolorContext, Texts.getText("REQ_SYNC_MULTIPLE"));
        historyEntry = new ListItem(talnolorContext, Texts.getText("HISTORY"));

        this.returnScreen = returnScreen;
        this.mode = mode;
        this.kind = kind;
        // Taken once at construction. loadList may later lower it to 0 when no position is known.
        this.sortOrder = computeSortOrder();

        // Distance sorting needs a position, so the tracker is asked for one with the two
        // millisecond values. It is started only when the controller has the matching server key.
        if (sortOrder == 3) { // nach Entfernung sortieren
            GpsLocationTracker gpsSource = GpsLocationTracker
                    .getInstance(talnolorContext);
            gpsSource.requestLocation(90 * 1000, 60 * 1000);

            if (talnolorContext.getController().hasKey("URL_MATCHME_SERVER")) {
                GpsLocationTracker.getInstance(talnolorContext).start();
            }
        }

        // Modes -1 and -2 keep only back and ok, so they get none of the entry commands added
        // below.
        if (this.mode == -1 || this.mode == -2) {
            clearMenuItems();
        }
        addMenuItem(backCommand);
        addMenuItem(okCommand);

        if (this.mode != -1 && this.mode != -2) {
            // Mode 3 acts on stations and gets item delete, mark and edit; the connection modes
            // get request delete and mark.
            if (modeThird == this.mode) {
                addMenuItem(cmdDeleteItem);
                addMenuItem(cmdMarkFav);
                addMenuItem(cmdEdit);
            } else {
                addMenuItem(cmdDelete);
                addMenuItem(cmdMarkFav);
                if (talnolorContext.getController().hasFwServer()) {
                    addMenuItem(cmdCallP2w);
                }
            }
        }

        this.setMenuListener(this);

        // Placeholder row shown until loadList replaces it with LIST_INIT.
        showTab(new ListItem(talnolorContext, Texts.getText("AW_MOMENT")));

        String title = (kind == 1) ? Texts.getText("HISTORY") : Texts
                .getText("FAVORITEN");
        ListItem headerItem = new ListItem(talnolorContext, TalnolorApp.sharedState, title);
        headerItem.setExpandText(true);
        headerItem.setSubtitles(new String[] { "B" });
        setSingleTab(headerItem);
    }

    /**
     * Convenience form without a callback. In mode -2 this makes run() show the WIDGET_OLDVERSION
     * hint instead of a list.
     */
    public FavoritesScreen(AppContext context, int mode, int kind,
            de.talnolor.framework.TalnolorFragment returnScreen) {
        this(context, mode, kind, returnScreen, null);
    }

    /**
     * Each time the content is shown, the list is checked and rebuilt if the stores changed since
     * the last load.
     */
    @Override
    public void onShowContent() {
        super.onShowContent();
        reloadIfStale();
    }

    /**
     * laedt die Liste im Hintergrund neu, wenn sich die gespeicherten Daten
     * seit dem letzten Laden geaendert haben
     */
    private void reloadIfStale() {
        // Reloads in three cases. It reloads when a refresh is pending and no home is set. In mode
        // 3 it reloads when StopCache changed after the last load. Otherwise it reloads when any
        // favourite, relation or sync time is newer and no delete (loadState 1 or 2) is running.
        // Example: lastLoadTime 5000 and a later mark at 7000 gives 5000 < 7000, so a reload
        // starts.
        if ((pendingRefresh && SettingsScreen.getHomeLocation(talnolorContext) == null)
                || ((modeThird == mode && lastLoadTime < StopCache
                        .getLastUpdate(true))
                        || (modeThird != mode
                                && lastLoadTime < getLatestChangeTime()
                                && loadState != 2 && loadState != 1))) {
            // The list is emptied first so no stale row can be chosen while the thread runs.
            // loadState 3 makes run() only reload.
            items = new ListItem[0];
            showTabs(items);

            loadState = 3;
            new Thread(this).start();
        }
    }

    /**
     * Newest of the local change time, RelationList's modification time and the last sync. A
     * change in any of these marks the list stale.
     */
    private static synchronized long getLatestChangeTime() {
        return Math.max(Math.max(getLastChangeTime(), RelationList
                .getLastModified()), ConnectionSync.getLastSyncTime());
    }

    /**
     * Synchronized on the class, the same lock the static store writers hold while they update
     * lastChangeTime.
     */
    public static synchronized long getLastChangeTime() {
        return lastChangeTime;
    }

    // ----------------- ActionListener -----------

    @Override
    public void onCommand(Command command, de.talnolor.framework.TalnolorFragment source) {
        // Screen-level commands are checked first, then focus, submit and change are ignored, and
        // while loading nothing more happens. Only after that does the focused row decide the
        // action, so the order of the branches matters.
        if (command == backCommand) {

            // Back in mode -1 closes any open shortcut dialog; mode -2 reports through the
            // callback, and without one goes back like the other modes.
            if (mode == -1) {
                if (pendingRequest != null) {
                    pendingRequest.close();
                }
            } else if (mode == -2 && callback != null) {
                callback.onConfirm();
            } else {

                talnolorContext.getTalnolorApp().navigateInCurrentStack(
                        returnScreen, this, 9);
            }
        } else if (command == cmdEdit) {
            // Edit and item delete act only on rows whose tag is a Location2, that is, station
            // rows.
            startEditStation();
        } else if (command == okCommand && source == inputDialog) {
            applyStationEdit();
        } else if (command == cmdDeleteItem) {
            confirmDeleteStation();
        } else if (command == cmdAbort && source == inputDialog) {
            // Abort in the rename dialog just returns to this screen; nothing is stored.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        } else if (command == changeCommand && sortOrder != 0) {
            // Filtering only happens when the sort order is not 0. With 0, changeCommand falls
            // through to the empty branch below.
            this.filterList(updateCurrentLayout());
        } else if (command == cmdDeleteAll) {
            // Number 2 comes back as onToggle event 2, which deletes all stored requests on the
            // background thread.
            ConfirmScreen confirm = new ConfirmScreen(talnolorContext,
                    this, Texts.getText("RL_ASK_DELETEALL"), 2);
            talnolorContext.getTalnolorApp().showFragment(confirm);
        } else if (command == cmdTime) {
            saveSortOrder(talnolorContext, 0);
            FavoritesScreen favorites = new FavoritesScreen(
                    talnolorContext, mode, kind, returnScreen);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(favorites,
                    this, 9);

        } else if (command == cmdStart) {
            saveSortOrder(talnolorContext, 1);
            FavoritesScreen favorites = new FavoritesScreen(
                    talnolorContext, mode, kind, returnScreen);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(favorites,
                    this, 9);

        } else if (command == cmdDest) {
            saveSortOrder(talnolorContext, 2);
            FavoritesScreen favorites = new FavoritesScreen(
                    talnolorContext, mode, kind, returnScreen);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(favorites,
                    this, 9);

        } else if (command == cmdDownload) {
            // Opens the sync screen with this as its listener.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(
                    new ConnectionSync(talnolorContext, this), this, 7);
        } else if (command == submitCommand || command == focusCommand
                || command == changeCommand) {
            ;
        } else if (loading) {
            ;
        } else {
            String selection = null;
            ListItem item = getCurrentTab();

            // ok with no focused row shows an error created with page number 1. onPageChanged
            // turns page 1 into a new connection request screen.
            if (command == okCommand && item == null) {
                MessageDialog dlg = new MessageDialog(talnolorContext,
                        Texts.getText("CAP_ERROR"), Texts
                                .getText("RL_NOREL"), this, 1);
                talnolorContext.getTalnolorApp().showFragment(dlg);
            } else if (item != null) {

                if (command == okCommand && this.historyEntry == item) {
                    // Opens the same modes as history (kind 1) and returns here, not to this
                    // screen's own return screen.
                    FavoritesScreen favorites = new FavoritesScreen(
                            talnolorContext, mode, 1, this);
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(
                            favorites, this, 7);
                } else if (command == okCommand
                        && this.syncMultipleEntry == item) {
                    ConnectionSync connectionSync = new ConnectionSync(
                            talnolorContext, this);
                    // When AppHelper.busy is set, the sync screen is shown over the current one
                    // with its own title; otherwise it is pushed onto the current stack.
                    if (AppHelper.busy) {
                        connectionSync.setTitle(Texts.getText("REQ_SYNC_MULTIPLE"));
                        talnolorContext.getTalnolorApp().showFragment(connectionSync);
                    } else {
                        talnolorContext.getTalnolorApp().navigateInCurrentStack(
                                connectionSync, this, 7);
                    }
                } else if (command == okCommand && this.selectHomeEntry == item) {
                    // Action 6 makes the finder report back through onStationSelected, which
                    // stores the chosen place as home.
                    LocationFinderScreen loc = new LocationFinderScreen(talnolorContext,
                            Texts.getText("TMH_HOME_SELECT"), this, this,
                            6, null, null, false, false);
                    talnolorContext.getTalnolorApp().navigateTo(loc, null, "favorites", 7);

                } else if (command == okCommand
                        && this.currentLocationEntry == item) {

                    // Type 98 stands for the current position, the same marker favoriteKey turns
                    // into "current pos".
                    Location2 loc = new Location2();
                    loc.setType(98);
                    // In a favourites list opened from a request screen, the position goes
                    // straight back with action 10, or with action 2 for a request form; otherwise
                    // an info screen for it opens.
                    if (this.kind == 0
                            && returnScreen instanceof StationSelectListener
                            && returnScreen instanceof ConnectionRequestScreen) {
                        // gleich uebernehmen
                        ((StationSelectListener) returnScreen).onStationSelected(loc, 10);
                    } else if (this.kind == 0
                            && returnScreen instanceof StationSelectListener
                            && returnScreen instanceof RequestFormScreen) {
                        // gleich uebernehmen
                        ((StationSelectListener) returnScreen).onStationSelected(loc, 2);
                    } else {
                        LocationInfoScreen.showLocation(talnolorContext,
                                loc, this);
                    }

                } else if (command == okCommand
                        && this.currentTripEntry == item) {

                    // Reports event 10 and then starts matching the current trip.
                    ProgressHelper.sendWebBug(talnolorContext, 10);
                    MatchMeScreen matchMeScreen = new MatchMeScreen(talnolorContext, this);
                    matchMeScreen.startMatching(true, this);

                } else if (command == okCommand
                        && this.currentLocationMapEntry == item) {

                    ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
                    // A fresh request screen searches from the current position to home.
                    crs.searchHome();

                } else {
                    if (command == okCommand) {
                        // The selection is the stored key, or the station name in mode 3. Rows
                        // without a selection end the command here.
                        selection = item.getSelection();

                        if (selection == null) {
                            return;
                        } else if (mode == -1) {

                            // Mode -1: the local mode (1 for type 1 requests, else 2) shadows the
                            // field. Both values go to the dialog, so this.mode is needed for the
                            // field.
                            ConnectionRequest request = readConnection(
                                    talnolorContext, selection);

                            int mode = (request.getType() == 1) ? 1 : 2;

                            request.setStart(StopCache
                                    .getStation(talnolorContext, request
                                            .getStart().getName()));

                            String label = null;

                            // The label joins start and target with "->" for plain connections
                            // (type 0) and with " - " for other types.
                            if (request.getType() == 0) {

                                request.setTarget(StopCache
                                        .getStation(talnolorContext, request
                                                .getTarget().getName()));

                                label = request.getStart().getName()
                                        + " -> "
                                        + request.getTarget().getName();

                            } else {
                                label = request.getStart().getName()
                                        + " - "
                                        + request.getTarget().getName();
                            }

                            pendingRequest = new ShortcutDialogPage(talnolorContext,
                                    mode, request, label, this, this.mode);

                            // As with the sync entry, the dialog is shown over the current screen
                            // when AppHelper.busy is set and pushed onto the stack otherwise.
                            if (AppHelper.busy) {
                                talnolorContext.getTalnolorApp().showFragment(pendingRequest);
                            } else {
                                talnolorContext.getTalnolorApp().navigateInCurrentStack(
                                        pendingRequest, this, 7);
                            }
                        } else if (mode == -2) {

                            // Mode -2 resolves the stations the same way, but hands the request to
                            // the callback instead of opening a dialog.
                            ConnectionRequest request = readConnection(
                                    talnolorContext, selection);

                            request.setStart(StopCache
                                    .getStation(talnolorContext, request
                                            .getStart().getName()));
                            if (request.getType() == 0) {

                                request.setTarget(StopCache
                                        .getStation(talnolorContext, request
                                                .getTarget().getName()));
                            }

                            callback.onResult(request);

                        } else if (mode == modeThird) {

                            // In mode 3 the selection is a station name, resolved back to the
                            // cached Location2 before it is handed on.
                            Location2 location = StopCache.getStation(
                                    talnolorContext, selection);
                            if (this.kind == 0
                                    && returnScreen instanceof StationSelectListener
                                    && returnScreen instanceof ConnectionRequestScreen) {
                                // gleich uebernehmen
                                ((StationSelectListener) returnScreen).onStationSelected(location, 10);
                            } else if (this.kind == 0
                                    && returnScreen instanceof StationSelectListener
                                    && returnScreen instanceof RequestFormScreen) {
                                // gleich uebernehmen
                                ((StationSelectListener) returnScreen).onStationSelected(location, 2);
                            } else {
                                LocationInfoScreen.showLocation(talnolorContext,
                                        location, this);
                            }
                        } else {
                            // Other modes open the stored request and search it, or open its form
                            // for history rows.
                            openFavorite(selection, false);
                        }
                    }

                    if (command == cmdCallP2w) {
                        selection = item.getSelection();

                        // "no select" marks rows that are not stored entries, such as
                        // placeholders, headers, separators and legends, so every action here
                        // skips them.
                        if (selection == null || "no select".equals(selection)) {
                            ;
                        } else {
                            openFavorite(selection, true);
                        }
                    } else if (command == cmdDelete) {
                        // The key is kept in pendingDelete because the deletion itself happens
                        // later, in run(), after ConfirmScreen number 1 returns as onToggle event
                        // 1.
                        pendingDelete = item.getSelection();

                        if (pendingDelete == null
                                || "no select".equals(pendingDelete)) {
                            ;
                        } else {
                            ConnectionRequest request = null;

                            request = readConnection(talnolorContext, item
                                    .getSelection());

                            ConfirmScreen confirm = new ConfirmScreen(talnolorContext,
                                    this, Texts.getText("RL_ASK_DELETE1")
                                            + request.getStart().getName()
                                            + " -> "
                                            + request.getTarget().getName()
                                            + Texts.getText("RL_ASK_DELETE2"),
                                    1);
                            talnolorContext.getTalnolorApp().showFragment(confirm);
                        }
                    } else if (command == cmdMarkFav) {
                        selection = item.getSelection();

                        if (selection == null
                                || "no select".equals(selection)) {
                            ;
                        } else {
                            // Stations are marked by membership in favoritenloc; the helpers
                            // update lastChangeTime. The row's icon is switched at once so the
                            // change shows without a reload.
                            if (modeThird == mode) {
                                if (isFavoriteLocation(talnolorContext, selection)) {
                                    item
                                            .setSecondaryIcon(new CachedImage(
                                                    talnolorContext,
                                                    "haf_buttons",
                                                    "FAV_OFF"));
                                    removeFavoriteLocation(talnolorContext,
                                            selection);
                                } else {
                                    item
                                            .setSecondaryIcon(new CachedImage(
                                                    talnolorContext, "haf_buttons", "FAV"));
                                    clearFavoriteLocation(talnolorContext,
                                            selection);
                                }

                        		invalidateView();

                            } else {
                                // Connections are marked by the ISFAVORITE flag, "1" or "0". That
                                // store is written directly here, so lastChangeTime is bumped by
                                // hand.
                                RecordStoreCache store = RecordStoreCache
                                        .getInstance(talnolorContext,
                                                "favoritenlist_data");
                                if (isFavoriteKey(talnolorContext, selection)) {
                                    item
                                            .setSecondaryIcon(new CachedImage(
                                                    talnolorContext,
                                                    "haf_buttons",
                                                    "FAV_OFF"));
                                    store.putString(selection + "ISFAVORITE",
                                            "0");

                                } else {

                                    item
                                            .setSecondaryIcon(new CachedImage(
                                                    talnolorContext, "haf_buttons", "FAV"));
                                    store.putString(selection + "ISFAVORITE",
                                            "1");
                                }
                                lastChangeTime = System.currentTimeMillis();
                            }

                            // Kind 0 sorts marked rows first, so the row is taken out and put back
                            // in sorted order. Example: with headerCount 1, a row moving from
                            // index 4 to 0 animates from screen row 5 to row 1.
                            if (kind == 0) {
                                int pos = listItems.indexOf(item);

                                listItems.remove(pos);
                                int newPos = insertSorted(listItems,
                                                item);

                                this.animateChange(pos + headerCount,
                                        newPos + headerCount);
                            }

                            // Tells the other screens that the favourites changed.
                            talnolorContext.getTalnolorApp().notifyFragments(this);

                            invalidateView();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds all rows for the current mode and kind. Normally it runs on the thread started for
     * run(); onStationSelected calls it directly. It first sorts the data rows into listItems,
     * then adds header, placeholder, separator, sync and legend rows around them, and finally
     * publishes the array and clears loading.
     */
    private void loadList() {
        Vector list = new Vector();
        ListItem groupE = null;

        if (sortOrder == 3) // nach Entfernung sortieren
        {
            GpsLocationTracker gpsSource = GpsLocationTracker
                    .getInstance(talnolorContext);
            // When the tracker has no fix (0,0), the last known position is requested before
            // reading it.
            if (gpsSource.getLongitudeE6() == 0
                    && gpsSource.getLatitudeE6() == 0) {
                gpsSource.requestLastKnown();
            }
            posX = gpsSource.getLatitudeE6();
            posY = gpsSource.getLongitudeE6();

            // Without coordinates every squared distance would be measured from (0,0), so sorting
            // falls back to time.
            if (posX == 0 && posY == 0) {
                sortOrder = 0; // ohne Koordinaten nicht nach Entfernung
                               // sortieren
            }
        }

        if (modeThird == mode) {// Bahnhofsliste erzeugen
            // The StopCache time is stored so that reloadIfStale can detect newer station data.
            lastLoadTime = StopCache.getLastUpdate(true);

            Vector alStations = StopCache.getStations(talnolorContext,
                    (int[]) null);

            // Stations excluded by typeFilter are skipped; the rest are sorted in by insertSorted.
            for (Enumeration e = alStations.elements(); e.hasMoreElements();) {
                Location2 station = (Location2) e.nextElement();

                if (!matchesTypeFilter(station)) {
                    continue;
                }

                addStationItem(list, station);
            }

            // listItems is copied before the header rows are added, so its indices count data rows
            // only.
            listItems = new Vector();
            for (Enumeration e = list.elements(); e.hasMoreElements();) {
                listItems.addElement(e.nextElement());
            }

            headerCount = 0;

            // ----------------------------------------------------------------
            // Position ...
            if (this.kind == 0
                    && returnScreen instanceof de.talnolor.framework.ChildFragment) {
                currentLocationEntry = new ListItem(talnolorContext, null,
                        new String[] { Texts.getText("LOC_CURRENT"), "" },
                        new String[] { "BL", "BR" });
                currentLocationEntry.setIcon(new CachedImage(talnolorContext, "haf_currpos"));
                currentLocationEntry.setStyle("TA_LIST_MEMBER");
                list.insertElementAt(currentLocationEntry, 0);
                headerCount++;

                // Aktuelle Fahrt
                if (talnolorContext.getController().hasKey("URL_MATCHME_SERVER")) {
                    currentTripEntry = new ListItem(talnolorContext, null,
                            new String[] { Texts.getText("CURRENT_TRIP"), "" },
                            new String[] { "BL", "BR" });
                    currentTripEntry.setIcon(new CachedImage(talnolorContext,
                            "haf_buttons", "LASTTRAIN"));
                    currentTripEntry.setStyle("TA_LIST_MEMBER");
                    list.insertElementAt(currentTripEntry, 1);
                    headerCount++;
                }

            }

            // ----------------------------------------------------------------
            this.applyRowStyles(list, headerCount);

            // Even an empty station list still shows a hint row, marked "no select" so it can't be
            // acted on.
            if (list.isEmpty()) {
                ListItem placeholder = new ListItem(talnolorContext, Texts
                        .getText("FAV_DESCR_LOCATION_ADD"));
                placeholder.setSubtitles(new String[] { " C" });
                placeholder.setExpandText(true);
                placeholder.setSelection("no select");
                list.addElement(placeholder);
            }

        } else {
            Vector empty = new Vector();

            // Taken before reading the stores, so a change made during this load is newer and
            // triggers another reload later.
            lastLoadTime = getLatestChangeTime();

            // Reset here because addConnectionItem only ever sets it to true.
            showNextEntry = false;

            RecordStoreCache l1 = RecordStoreCache.getInstance(talnolorContext,
                    "favoritenlist_reqp");

            for (Enumeration e = l1.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                ConnectionRequest request = readConnection(talnolorContext, key);

                // Mode -2 lists only requests that RelationList accepts. Otherwise the modes
                // filter by type; for example, a type 1 request shows in modes 0, -1 and 2 but not
                // in mode 1.
                if (mode == -2) {
                    if (RelationList.isRelationValid(talnolorContext,
                            request, null)) {

                        addConnectionItem(list, key, request);
                    }

                } else if (((mode == 0 || mode == -1 || (mode == modeSecond && request
                        .getType() == 1)) || (mode == modeFirst && request
                        .getType() != 1))) {

                    addConnectionItem(list, key, request);
                }

            }
            listItems = new Vector();
            for (Enumeration e = list.elements(); e.hasMoreElements();) {
                listItems.addElement(e.nextElement());
            }

            headerCount = 0;

            // ----------------------------------------------------------------
            // AktuellerOrt ...
            if ((1 == mode && this.kind == 0 
                    && returnScreen instanceof de.talnolor.framework.ChildFragment)) {

                currentLocationMapEntry = new ListItem(
                        talnolorContext, null,
                        new String[] {
                                Texts.getText("LOC_CURRENT") + "\n" + Texts.getText("TMH_HOME_SELECT"), "" },
                        new String[] { "BL", "BR" });
                currentLocationMapEntry.setSecondaryIcon(new CachedImage(talnolorContext,
                        "haf_map", "ADDRESS"));
                currentLocationMapEntry.setIcon(new CachedImage(talnolorContext,
                        "haf_buttons", "CONNECTION"));
                currentLocationMapEntry.setStyle("TA_LIST_MEMBER");
                list.insertElementAt(currentLocationMapEntry, 0);
                headerCount++;

            }

            // ----------------------------------------------------------------
            this.applyRowStyles(list, headerCount);

            // Outside kind 0 the sync entry goes above every row; kind 0 adds it at the bottom
            // instead.
            if (showNextEntry && this.kind != 0) {
                syncMultipleEntry.setStyle("TA_NEXT");
                syncMultipleEntry.setDefaultText(null);
                list.insertElementAt(syncMultipleEntry, 0);
            }

            // The hint text depends on mode -2, on kind (history or favourites) and on mode 2 (the
            // departure-style list).
            if (list.isEmpty()) {
                ListItem placeholder;
                if (mode == -2) {
                    placeholder = new ListItem(talnolorContext,
                            Texts.getText("WIDGET_DESCR_ADD"));
                } else {
                    placeholder = new ListItem(
                            talnolorContext,
                            ((kind == 1) ? ((mode == modeSecond) ? Texts
                                    .getText("HISTORY_DESCR_ANAB_ADD")
                                    : Texts.getText("HISTORY_DESCR_ADD"))
                                    : ((mode == modeSecond) ? Texts
                                            .getText("FAV_DESCR_ANAB_ADD")
                                            : Texts.getText("FAV_DESCR_ADD"))));
                }
                placeholder.setExpandText(true);
                placeholder.setSubtitles(new String[] { " C" });
                placeholder.setSelection("no select");
                list.addElement(placeholder);
            }

            // These header rows are added after styling and are not counted in headerCount.
            if (mode == -2) {
                ListItem header = new ListItem(talnolorContext, Texts
                        .getText("WIDGET_DESCR"));
                header.setSelection("no select");
                list.insertElementAt(header, 0);
            }
            if (mode == -1) {
                ListItem header = new ListItem(talnolorContext, Texts.getText("SHF_DESCR"));
                header.setSelection("no select");
                list.insertElementAt(header, 0);
            }
        }

        // Kind 2 ends its list with a separator and, outside modes -1 and -2, a link to the full
        // history.
        if (kind == 2) {
            groupE = new ListItem(talnolorContext, "");
            groupE.setSelection("no select");
            groupE.setStyle("TA_SEPARATOR");
            list.addElement(groupE);
            if (mode != -1 && mode != -2) {
                historyEntry.setStyle("TA_NEXT");
                historyEntry.setDefaultText(null);
                list.addElement(historyEntry);
            }
        }

        groupE = new ListItem(talnolorContext, "");
        groupE.setSelection("no select");
        groupE.setStyle("TA_SEPARATOR");
        list.addElement(groupE);

        if (showNextEntry && kind == 0) {
            syncMultipleEntry.setStyle("TA_NEXT");
            syncMultipleEntry.setDefaultText(null);
            list.addElement(syncMultipleEntry);
        }
        // The legend explains the row icons, using the station variants in mode 2. The card entry
        // appears when offline data may be used or a FW server exists; the sync entry only with a
        // FW server.
        if (mode != modeThird) {
            // Legende
            String detailIconName = "CARD";
            String syncIconName = "SYNC";
            if (mode == modeSecond) {
                detailIconName = "STATION_CARD";
                syncIconName = "STATION_SYNC";
            } 

            if ((talnolorContext.getController().useOfflineData() && !"1".equals(talnolorContext
                    .getController().getConfig("OFFLINE_ONLY")))
                    || talnolorContext.getController().hasFwServer()) {
                ListItem description1 = new ListItem(
                        talnolorContext,
                        new CachedImage(talnolorContext,
                                 "haf_buttons", detailIconName),
                        Texts.getText("FAV_DESCR_CARD"));
                description1.setExpandText(true);
                description1.setSelection("no select");
                description1.setStyle("FAV_LEGEND");
                description1.setSubtitles(new String[] { " " });
                description1.setDefaultText(null);
                list.addElement(description1);
            }

            if (talnolorContext.getController().hasFwServer()) {
                ListItem description2 = new ListItem(talnolorContext,
                        new CachedImage(talnolorContext, "haf_buttons",
                                 syncIconName), Texts
                                .getText("FAV_DESCR_SYNC"));
                description2.setExpandText(true);
                description2.setSelection("no select");
                description2.setStyle("FAV_LEGEND");
                description2.setSubtitles(new String[] { " " });
                description2.setDefaultText(null);
                list.addElement(description2);
            }
        }

        ListItem description3 = new ListItem(talnolorContext, new CachedImage(
                talnolorContext, "haf_buttons", "FAV"), Texts
                .getText("FAV_DESCR_MARK_ON"));
        description3.setExpandText(true);
        description3.setSelection("no select");
        description3.setStyle("FAV_LEGEND_LAST");
        description3.setSubtitles(new String[] { " " });
        description3.setDefaultText(null);

        // The array is published before loading is cleared, so commands only act once the rows are
        // in place.
        items = new ListItem[list.size()];
        list.copyInto(items);
        showTabs(items);
        showTab(new ListItem(talnolorContext, Texts.getText("LIST_INIT")));
        loading = false;

        invalidateView();
    }

    /**
     * Only headerCount is used; the parameter is not read. Example: headerCount 1 and 4 rows give
     * row 1 TA_LIST_TOP, row 2 TA_LIST_MEMBER and row 3 TA_LIST_LAST; outside kind 0, even indices
     * get the alternate look. With a single row after the headers, element 0 gets TA_LIST_BUTTON
     * instead.
     */
    private void applyRowStyles(Vector list, int header) {
        if (list.size() > headerCount) {
            if (list.size() == headerCount + 1) {
                ((ListItem) list.elementAt(0)).setStyle("TA_LIST_BUTTON");
            } else {
                for (int i = headerCount + 1; i < list.size() - 1; i++) {
                    boolean alt = (i % 2 == 0) && kind != 0;
                    ((ListItem) list.elementAt(i)).applyStyle(
                            "TA_LIST_MEMBER", alt);
                }
                boolean alt = (headerCount % 2 == 0) && kind != 0;
                ((ListItem) list.elementAt(headerCount)).applyStyle(
                        "TA_LIST_TOP", alt);

                alt = ((list.size() - 1) % 2 == 0) && kind != 0;
                ((ListItem) list.elementAt(list.size() - 1)).applyStyle(
                        "TA_LIST_LAST", alt);

            }
        }
    }

    /**
     * Builds one station row: the selection is the station name, the tag is the Location2
     * (compareItems uses it for distance), and the second icon shows whether the name is in
     * favoritenloc. A long click marks or unmarks it.
     */
    private void addStationItem(Vector list, Location2 location) {
        String name = location.getName();

        boolean isFav = false;
        ListItem item = new ListItem(talnolorContext, null, new String[] {name, ""}, new String[] { "BL", "BR" });

        item.setIcon(TalnolorUtils.stationImage(talnolorContext, location));

        item.setSelection(name);
        item.setTag(location);

        if (!isFavoriteLocation(talnolorContext, name)) {
            item.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons",
                    "FAV_OFF"));
        } else {
            item.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "FAV"));
            isFav = true;
        }

        item.setLongClickAction(cmdMarkFav);

        // Kind 2 lists only marked stations, so unmarked ones are built but never inserted.
        if (!isFav && kind == 2) {
            // nichts tun ...
        } else {
            insertSorted(list, item);
        }
    }

    /**
     * Builds one request row and sorts it into the list. It also sets showNextEntry for synced
     * requests and may delete stored entries whose start station is gone. The title, subtitle,
     * default text, icons and tag it sets are what compareItems and filterList later read.
     */
    private void addConnectionItem(Vector list, String key, ConnectionRequest request) {
        boolean isSync = false;
        boolean isFav = false;

        String text1 = null;

        String positionPrefix;
        
        // Sort order 1 puts the start name first in the default text; any other order puts the
        // target name first.
        if (sortOrder == 1) {
        	positionPrefix = request.getStart().getName();
        } else {
        	positionPrefix = request.getTarget().getName();
        }
        
        ListItem item;
        
        // Type 1 requests show only the start name as title; all other types show start and target
        // on two lines.
        if (request.getType() == 1) {

            item = new ListItem(talnolorContext, null, new String[] { request.getStart().getName(), "" },
                    new String[] { " L", " R" });

            text1 = "";

            // History rows show the request time; a request without a time gets no date line.
            if (kind == 1) {// Verlaufsliste: Hinweis anzeigen
                TalnolorDateTime time = request.getRequestTime();

                if (time != null) {
                    text1 = Texts.formatDate(talnolorContext, time)
                            + ", " + Texts.formatClockOf(time);
                }
            }

            // The request's own description, if any, follows on a new line. An empty result leaves
            // no subtitle at all.
            String info = request.describe(talnolorContext);
            if (info.length() > 0) {
                if (text1.length() > 0) {
                    text1 += "\n";
                }

                text1 += info;
            }

            if (text1.length() > 0) {
                item.setSubtitle(text1);
            }
            
        	// The default text drives the text sort and filterList. Example with start A and
        	// target B: order 1 gives "A B" and order 2 gives "B A"; order 0 sets none.
        	if (sortOrder == 1) {
        		item.setDefaultText( positionPrefix + " " + request.getTarget().getName());
        	} else {
        		if (sortOrder == 2) {
        			item.setDefaultText( positionPrefix + " " + request.getStart().getName());
        		}
        	}

        } else {

            item = new ListItem(talnolorContext, null, new String[] { request.getStart().getName()
                    + "\n" + request.getTarget().getName(), "" },
                    new String[] { " L", " R" });

            text1 = "";

            if (kind == 1) {// Verlaufsliste: Hinweis anzeigen

                TalnolorDateTime time = request.getRequestTime();

                if (time != null) {
                    text1 = Texts.formatDate(talnolorContext, time)
                            + ", " + Texts.formatClockOf(time);

                    if (request.isDeparture()) {
                        // History rows for connections say whether the stored time was a departure
                        // or an arrival time.
                        text1 = Texts.getText("DEPARTURE")
                                + " " + text1;
                    } else {
                        text1 = Texts.getText("ARRIVAL") + " " + text1;
                    }
                }

            }

            String info = request.describe(talnolorContext);

            if (info.length() > 0) {
                if (text1.length() > 0) {
                    text1 += "\n";
                }

                text1 += info;
            }

            if (text1.length() > 0) {
                item.setSubtitle(text1);
            }
            
        	// Unlike type 1 rows, no space is inserted: start A and target B give "AB" for order
        	// 1.
        	if (sortOrder == 1) {
        		item.setDefaultText( positionPrefix + request.getTarget().getName());
        	} else {
        		if (sortOrder == 2) {
        			item.setDefaultText( positionPrefix + request.getStart().getName());
        		}
        	}
        	
        }

        CachedImage img;

        String detailIconName = "CARD";
        String syncIconName = "SYNC";
        String connectionIconName = "CONNECTION";
        // Type 1 requests use the station variants of the three icon names.
        if (request.getType() == 1) {
            detailIconName = "STATION_CARD";
            syncIconName = "STATION_SYNC";
            connectionIconName = "STATION";
        }

        // The detail card icon needs online use (OFFLINE_ONLY not "1") and a relation or offline
        // plan for the request. Otherwise the plain connection icon is shown.
        if (!"1".equals(talnolorContext.getController().getConfig(
                "OFFLINE_ONLY"))
                && (RelationList.isRelationValid(talnolorContext, request, null) || OfflinePlans.checkOfflineRequest(talnolorContext, request))) {
            img = new CachedImage(talnolorContext, "haf_buttons", detailIconName);
        } else {
            img = new CachedImage(talnolorContext, "haf_buttons", connectionIconName);
        }

        // A synced request always shows the sync icon, whatever was chosen above.
        if (ConnectionSync.isSynced(talnolorContext, request)) {
            img = new CachedImage(talnolorContext, "haf_buttons", syncIconName);
            isSync = true;
        }
        item.setIcon(img);

        // The FAV icon reflects the ISFAVORITE flag of the request's key.
        if (isConnectionSynced(talnolorContext, request)) {
            item.setSecondaryIcon(new CachedImage(talnolorContext,
                    "haf_buttons", "FAV"));
            isFav = true;
        } else {
            item.setSecondaryIcon(new CachedImage(talnolorContext,
                    "haf_buttons", "FAV_OFF"));
        }

        item.setLongClickAction(cmdMarkFav);

        item.setSelection(key);
        // When the start station is no longer cached and is not the current position (type 98),
        // the stored entry is deleted and no row is added.
        if (request.getStart().getType() != 98
                && StopCache.findStation(talnolorContext, request
                        .getStart().getName(), false) == null) {
            removeFavoriteConnection(talnolorContext, key);
        } else {
            item.setTag(request);

            // Kind 2 shows only marked requests; synced but unmarked ones don't set showNextEntry
            // either.
            if (!isFav && kind == modeSecond) {
                // nichts tun ...
            } else {
                if (isSync) {
                    showNextEntry = true;
                }

                insertSorted(list, item);

            }
        }
    }

    /*
     * Binaersuche nach der Einfuegeposition
     */
    private int insertSorted(Vector list, ListItem toInsert) {
        int min = 0;
        int max = list.size();

        int check;
        
        // Binary search for the first row that sorts after the new one, so equal rows keep their
        // order. Example with times newest first, [30, 20, 10], inserting 25: check 1 gives 20
        // after 25, so max is 1; check 0 gives 30 not after 25, so min is 1. It inserts at 1,
        // giving [30, 25, 20, 10].
        while ( min != max ) {
        	
            check = (min + max) / 2;
            if (compareItems((ListItem) list.elementAt(check), toInsert)) {
                max = check;
            } else {
                min = check+1;
            }
        }
        
        // Every inserted row starts as a plain member; applyRowStyles adjusts the first and last
        // rows afterwards.
        toInsert.setStyle("TA_LIST_MEMBER");
        list.insertElementAt(toInsert, min);
        return min;
    }

    // true, wenn itemX hinter itemY einsortiert wird
    private boolean compareItems(ListItem itemX, ListItem itemY) {
        // Stations: in favourites lists, marked names come before unmarked ones, and only rows of
        // the same mark are ordered by distance or time.
        if (mode == modeThird) { // Bahnhofsliste ...

            if (kind == 0) {// Favoritenliste : Favoriten gehen der
                // Zeitsortierung vor
                boolean fav1 = isFavoriteLocation(talnolorContext, itemX
                        .getSelection());
                boolean fav2 = isFavoriteLocation(talnolorContext, itemY
                        .getSelection());

                if (!fav1 && fav2) { // ersten nach vorn vor zweiten
                    return true;
                }
                if (fav1 && !fav2) { // ersten hinter zweiten einsortieren
                    return false;
                }
            }

            // Squared distances are compared, which keeps the same order as real distances.
            // Example: position (0,0), station X at dy 3, dx 4 gives 25, and Y at 1,1 gives 2. X
            // is further away, so it goes after Y.
            if (sortOrder == 3) {
                Location2 stationX = (Location2) itemX.getTag();
                Location2 stationY = (Location2) itemY.getTag();

                double distX = Math.pow((posX - stationX.getOriginY()), 2)
                        + Math.pow((posY - stationX.getOriginX()), 2);
                double distY = Math.pow((posX - stationY.getOriginY()), 2)
                        + Math.pow((posY - stationY.getOriginX()), 2);
                return (distX > distY);
            } else {
                // StopCache times are compared so the higher value comes first.
                long timeX = StopCache.getStationTime(talnolorContext,
                        itemX.getSelection());
                long timeY = StopCache.getStationTime(talnolorContext,
                        itemY.getSelection());
                return (timeX < timeY);
            }
        } else {// Zeiten, Postionen ...
            // Text sort: case-insensitive on the default text, with ties ordered by the other
            // station name (target for order 1, start for order 2).
            if (sortOrder == 1 || sortOrder == 2) {
                String textX = itemX.getSelection();
                String descX = itemX.getDefaultText();
                // These local strings hide the int position fields inside this branch.
                String posX;

                // Rows without a stored key have no ConnectionRequest tag, so their tie-break name
                // is empty.
                if (textX != null && !textX.equals("no select")) {
                  if (sortOrder == 1) {
                      posX = ((ConnectionRequest) itemX.getTag()).getTarget().getName(); 
                  } else {
                      posX = ((ConnectionRequest) itemX.getTag()).getStart().getName(); 
                  }
                  
                } else {
                    posX = "";
                }

                String textY = itemY.getSelection();
                String descY = itemY.getDefaultText();
                String posY;
                
                if (textY != null && !textY.equals("no select")) {
                    if (sortOrder == 1) {
                        posY = ((ConnectionRequest) itemY.getTag()).getTarget().getName(); 
                    } else {
                        posY = ((ConnectionRequest) itemY.getTag()).getStart().getName(); 
                    }
                  
                } else {
                      posY = "";
                  }

                if (TalnolorUtils.compareIgnoreCase(descX, descY) > 0
                        || (descX.equals(descY) && TalnolorUtils.compareIgnoreCase(posX, posY) > 0)) {
                    return true; // nach hinten
                }
                return false;

            } else {
                // Favourites lists put marked requests first; the remaining rules order rows
                // within each group.
                if (kind == 0) {// Favoritenliste : Favoriten gehen der
                    // Zeitsortierung vor
                    boolean sync1 = isConnectionSynced(talnolorContext,
                            (ConnectionRequest) itemX.getTag());
                    boolean sync2 = isConnectionSynced(talnolorContext,
                            (ConnectionRequest) itemY.getTag());

                    if (!sync1 && sync2) { // ersten nach vorn vor zweiten
                        return true;
                    }
                    if (sync1 && !sync2) { // ersten hinter zweiten einsortieren
                        return false;
                    }
                }

                // Distance is measured to the request's start station.
                if (sortOrder == 3) {
                    Location2 stationX = ((ConnectionRequest) itemX.getTag())
                            .getStart();
                    Location2 stationY = ((ConnectionRequest) itemY.getTag())
                            .getStart();
                    double distX = Math.pow((posX - stationX.getOriginY()), 2)
                            + Math.pow((posY - stationX.getOriginX()), 2);
                    double distY = Math.pow((posX - stationY.getOriginY()), 2)
                            + Math.pow((posY - stationY.getOriginX()), 2);
                    return (distX > distY);
                } else {
                    // Higher usage comes first, and equal usage falls back to newest first.
                    // Example: levels 3 and 5 make the level 3 row go after the other; at 4 and 4,
                    // timestamps decide.
                    if (sortOrder == 4) {
                        int usageLevel1 = getUsageLevel(talnolorContext, itemX
                                .getSelection());
                        int usageLevel2 = getUsageLevel(talnolorContext, itemY
                                .getSelection());

                        if (usageLevel1 == usageLevel2) {
                            long timeX = getTimestamp(talnolorContext, itemX
                                    .getSelection());
                            long timeY = getTimestamp(talnolorContext, itemY
                                    .getSelection());
                            return (timeX < timeY);
                        } else {
                            return usageLevel1 < usageLevel2;
                        }
                    } else {
                        long timeX = getTimestamp(talnolorContext, itemX
                                .getSelection());
                        long timeY = getTimestamp(talnolorContext, itemY
                                .getSelection());
                        return (timeX < timeY);
                    }
                }
            }
        }
    }

    /**
     * Returns true if station is in favorites
     */
    public static synchronized boolean isFavoriteStation(
            AppContext talnolorContext, Location2 location) {
        // Compares by name only, so two locations with the same name count as the same favourite.
        return isFavoriteLocation(talnolorContext, location.getName());
    }

    /**
     * Returns true if station is saved in favorites.
     */
    public static synchronized boolean isFavoriteLocation(
            AppContext talnolorContext, String locationName) {
        String key;

        key = locationName;

        // Only the presence of the key counts; the stored value is ignored.
        boolean result = RecordStoreCache.getInstance(talnolorContext,
                "favoritenloc").contains(key);

        return result;
    }

    /**
     * Type 2 requests are ignored. Other types are stored or refreshed through
     * addFavoriteConnection, which raises the usage level and timestamp, and then get their
     * ISFAVORITE flag set to the given value.
     */
    public static synchronized void markFavoriteConnection(
            AppContext talnolorContext, ConnectionRequest request,
            boolean isSync) {

        if (request.getType() != 2) {
            addFavoriteConnection(talnolorContext, request);

            String key = FavoritesScreen.favoriteKey(talnolorContext,
                    request);
            RecordStoreCache store = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist_data");
            store.putString(key + "ISFAVORITE", isSync ? "1"
                    : "0");
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves station in favorites
     */
    public static synchronized void addFavoriteStation(
            AppContext talnolorContext, Location2 location) {

        // An unknown station is cached first, when it can be serialized, because
        // clearFavoriteLocation only marks names that StopCache knows.
        if (StopCache.getStation(talnolorContext, location.getName()) == null) {
            if (location.getSerialized() != null) {
                StopCache.saveStation(talnolorContext, location);
            }
        }

        clearFavoriteLocation(talnolorContext, location.getName());
    }

    private static synchronized void clearFavoriteLocation(
            AppContext talnolorContext, String locationName) {

        // Marks the name by writing it with an empty value; isFavoriteLocation only checks that
        // the key exists. Names unknown to StopCache are left unmarked.
        if (StopCache.getStation(talnolorContext, locationName) != null) {
            RecordStoreCache store = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenloc");
            store.putString(locationName, "");
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public static synchronized void addFavoriteConnection(
            AppContext talnolorContext, ConnectionRequest request) {

        if (request.getType() != 2) {
            // Works on a copy rebuilt from the parameters, so the caller's request isn't changed
            // by the station lookups below.
            ConnectionRequest request2 = new ConnectionRequest(request.toParameters());
            RecordStoreCache store = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist_reqp");
            RecordStoreCache store2 = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist_data");

            // vorsichtshalber erst, alle Orte nachladen
            Location2 station;

            // Start, target and vias are swapped for their cached versions where StopCache knows
            // the name; unknown names keep the caller's objects.
            station = StopCache.getStation(talnolorContext, request2.getStart().getName());
            if (station != null) {
                request2.setStart(station);
            }

            if (request2.getType() == 0) {

                station = StopCache.getStation(talnolorContext,
                        request2.getTarget().getName());
                if (station != null) {
                    request2.setTarget(station);
                }

                for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                    if (request2.getViaLocation(i) != null) {
                        station = StopCache.getStation(talnolorContext,
                                request2.getViaLocation(i).getName());
                        if (station != null) {
                            request2.setViaLocation(i, station);
                        }
                    }
                }
            }

            // The stored copy always has server type 0 (a plain search), whatever the caller's request had.
            request2.setServerType(0);

            String key = favoriteKey(talnolorContext, request2);

            // Level 0 means the key is new. Only then can the store grow, so only then is it
            // trimmed.
            int usageLevel = getUsageLevel(talnolorContext, key);

            if (usageLevel == 0) {
                // nur bei dem ersten Mal kontrollieren ...
                int maxFavorites = Integer.parseInt(talnolorContext.getController().getConfig("MAX_FAV"));

                trimFavorites(talnolorContext, maxFavorites - 1);
            }

            // Saving again under an existing key overwrites the parameters, renews the timestamp
            // and raises the usage level by one.
            store.putString(key, request2.toParameters());

            store2.putString(key + "TIMESTAMP", "" + System.currentTimeMillis());
            store2.putString(key + "USAGELEVEL", "" + (usageLevel + 1));

            lastChangeTime = System.currentTimeMillis();

        }
    }

    /**
     * Counts stored keys whose ISFAVORITE flag is "1"; unmarked history entries are not counted.
     */
    public static synchronized int countFavorites(AppContext talnolorContext) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_reqp");

        int result = 0;

        for (Enumeration e = store.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (isFavoriteKey(talnolorContext, key)) {
                result++;
            }
        }

        return result;
    }

    /**
     * Liefert die Sortierung der Liste; derzeit immer 0.
     */
    private synchronized int computeSortOrder() {
        if (this.kind == 0) {
            return 0;
        } else {
           return 0;	
        }
    }

    /**
     * Writes the chosen order into relsettings and bumps lastChangeTime, so open lists see a
     * change.
     */
    private static synchronized void saveSortOrder(
            AppContext talnolorContext, int sortOrder) {
        RecordStoreCache relSettings = RecordStoreCache.getInstance(
                talnolorContext, "relsettings");
        relSettings.putString("sortorder", String.valueOf(sortOrder));

        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Splits rows into two groups, with the first shown first. The first group holds rows whose
     * default text starts with the pattern, all rows when the pattern is empty, and the sync
     * entry. The second holds rows containing every space-separated word, plus rows with no
     * default text. Example: pattern "hbf nord" matches "Nord Hbf" only in the second group.
     * Comparison is case-insensitive.
     */
    private void filterList(String pattern) {
        Vector matchingItems = new Vector();
        Vector matchingPattern = new Vector();
        String[] splittedPattern = TalnolorUtils.split(pattern, " ");
        for (int i = 0; i < items.length; i++) {
            ListItem item = items[i];
            String text1 = item.getDefaultText();

            if (text1 == null) {
                if (item == this.syncMultipleEntry) {
                    matchingItems.addElement(item);
                } else {
                    matchingPattern.addElement(item);
                }
            } else if (pattern.length() == 0) {
                matchingItems.addElement(item);
            } else if (text1.toUpperCase().startsWith(pattern.toUpperCase())) {
                matchingItems.addElement(item);
            } else {
                boolean flag = true;
                for (int j = 0; j < splittedPattern.length; j++) {
                    if (text1.toUpperCase().indexOf(
                            splittedPattern[j].toUpperCase()) == -1) {
                        flag = false;
                    }
                }
                if (flag) {
                    matchingPattern.addElement(item);
                }
            }
        }

        for (int i = 0; i < matchingPattern.size(); i++) {
            matchingItems.addElement(matchingPattern.elementAt(i));
        }
        ListItem[] filteredItems = new ListItem[matchingItems.size()];
        matchingItems.copyInto(filteredItems);
        showTabs(filteredItems);
        setSelectedTab(0, true);
    }

    /**
     * Removes the parameters and all three data values for the key, so no orphan flag or timestamp
     * is left behind.
     */
    private static synchronized void removeFavoriteConnection(
            AppContext talnolorContext, String key) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_reqp");
        store.remove(key);

        store = RecordStoreCache.getInstance(talnolorContext,
                "favoritenlist_data");

        store.remove(key + "ISFAVORITE");
        store.remove(key + "TIMESTAMP");
        store.remove(key + "USAGELEVEL");

        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Despite the name, returns the ISFAVORITE flag for the request's key.
     */
    public static synchronized boolean isConnectionSynced(
            AppContext talnolorContext, ConnectionRequest request) {
        String key = FavoritesScreen.favoriteKey(talnolorContext,
                request);

        return isFavoriteKey(talnolorContext, key);

    }

    public static synchronized boolean isFavoriteKey(
            AppContext talnolorContext, String key) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_data");

        String isFav = store.getString(key + "ISFAVORITE");

        // Only the exact value "1" counts; "0" and a missing value both mean unmarked.
        boolean result = isFav != null && isFav.equals("1");

        return result;

    }

    /**
     * Reads the older store: the key is start and target joined, and field 6 equal to "1" means
     * marked. A stored entry only counts when its hash key matches the given request.
     */
    private static synchronized boolean isLegacyFavorite(
            AppContext talnolorContext, ConnectionRequest request) {
        boolean result = false;
        String key = TalnolorUtils.join(new String[] {
                request.getStart().getName(), request.getTarget().getName() });

        RecordStoreCache l1 = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist1");

        if (l1.contains(key)
                && loadConnection(talnolorContext, key).getHashKey(talnolorContext)
                        .equals(request.getHashKey(talnolorContext))) {
            String isSync = readField(talnolorContext, key, 6);

            if (isSync == null || !isSync.equals("1")) {
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true if station is in the favorites or a stored connection
     * starts at this station
     */
    public static synchronized boolean containsStation(AppContext talnolorContext,
            Location2 location) {
        // Any station that is marked, or that is the start of a stored request, counts as in use.
        if (isFavoriteLocation(talnolorContext, location.getName())) {
            return true;
        }

        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_reqp");

        for (Enumeration e = store.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            ConnectionRequest request = readConnection(talnolorContext, key);

            if (request.getStart().getName()
                    .equals(location.getName())
                    || request.getStart().getName().equals(
                            location.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes station from the favorites
     */
    public static synchronized void removeFavoriteStation(
            AppContext talnolorContext, Location2 location) {
        // Unmarks by name, the same key used by isFavoriteLocation.
        removeFavoriteLocation(talnolorContext, location.getName());
    }

    private static synchronized void removeFavoriteLocation(
            AppContext talnolorContext, String locationName) {
        // Unlike clearFavoriteLocation, removal does not depend on the station being cached.
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenloc");
        store.remove(locationName);
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Removes station from favorites and removes all stored connections that
     * start at this station
     */
    public static synchronized void removeStationEverywhere(AppContext talnolorContext,
            Location2 location) {

        // Removes every stored request that starts at this station, then unmarks the station
        // itself.
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_reqp");

        for (Enumeration e = store.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            ConnectionRequest request = readConnection(talnolorContext, key);
            if (request.getStart().getName()
                    .equals(location.getName())
                    || request.getStart().getName().equals(
                            location.getName())) {
                removeFavoriteConnection(talnolorContext, key);
            }
        }

        removeFavoriteStation(talnolorContext, location);

    }

    /**
     * Rebuilds a request from the older record. The key holds the start name and then the target
     * (or, for journeys, the second field). In the stored fields, 9 is the time in ms, 5 empty
     * means a plain connection, and 4 holds vias split by "%@%". Field 1 is the label, 10, 11, 13,
     * 14 and 15 are flags set by "1", and 12 and 8 are numbers. For journeys, 3 is the vehicle and
     * 2 holds destinations split by "&", each "serialized#name".
     */
    private static synchronized ConnectionRequest loadConnection(
            AppContext talnolorContext, String key) {
        String[] fields = TalnolorUtils.split(key);

        long timeMillis = 0;

        String timefield = readField(talnolorContext, key, 9);

        TalnolorDateTime time;

        if (timefield != null) {
            timeMillis = Long.parseLong(timefield);

            time = new TalnolorDateTime();
            time.setMillis(timeMillis);
        } else {
            time = null;
        }

        ConnectionRequest request;

        String vehicle = readField(talnolorContext, key, 5);
        if (vehicle.length() == 0) {
            // Verbindung
            request = new ConnectionRequest(new Location2(fields[0]),
                    new Location2(fields[1]), time);

            if (readField(talnolorContext, key, 4).length() != 0) {
                String vias[] = readField(talnolorContext, key, 4).split("%@%");
                for (int i = 0; i < vias.length; i++) {
                    request.setViaLocation(i, new Location2(vias[i]));
                }
            }

            request.setLabel(readField(talnolorContext, key, 1)); 

            String onlyDirect = readField(talnolorContext, key, 10);
            if (onlyDirect != null && onlyDirect.equals("1")) {
                request.setDirect(true);
            }

            String onlyFast = readField(talnolorContext, key, 11);
            if (onlyFast != null && onlyFast.equals("1")) {
                // A "1" in field 11 switches cheap connections off rather than on.
                request.setCheapConnection(false);
            }

            String minChangeTime = readField(talnolorContext, key, 12);
            if (minChangeTime != null && !minChangeTime.equals("")) {
                request.setMinChangeTime(Integer.parseInt(minChangeTime));
            }

            String onlyBicycle = readField(talnolorContext, key, 13);
            if (onlyBicycle != null && onlyBicycle.equals("1")) {
                request.setBike(true);
            }

            String onlySuburban = readField(talnolorContext, key, 14);
            if (onlySuburban != null && onlySuburban.equals("1")) {
                request.setSuburbanOnly(true);
            }

            String onlyFootpath = readField(talnolorContext, key, 15);
            if (onlyFootpath != null && onlyFootpath.equals("1")) {
                request.setFootpathOnly(true);
            }

            String maxChanges = readField(talnolorContext, key, 8);
            if (maxChanges != null && !maxChanges.equals("")) {
                request.setMaxChanges(Integer.parseInt(maxChanges));
            }

        } else {
            // Journey
            request = new ConnectionRequest(new Location2(fields[0]),
                    fields[1], time);
            request.setVehicle(readField(talnolorContext, key, 3));
            request.setType(1);

            String rawVias = readField(talnolorContext, key, 2);
            if (rawVias != null && rawVias.length() != 0) {
                String vias[] = TalnolorUtils.split(rawVias, "&");
                if (vias != null && vias.length != 0) {
                    Location2 locations[] = new Location2[vias.length];
                    for (int i = 0; i < vias.length; i++) {
                        String thisVia[] = TalnolorUtils.split(vias[i], "#");

                        Location2 location = new Location2();
                        location.setSerialized((thisVia[0]));

                        if (thisVia.length == 2) {
                            location.setName((thisVia[1]));
                        }

                        locations[i] = location;
                    }
                    request.setPossibleDestinations(locations);
                }
            }
            request.setLabel(readField(talnolorContext, key, 1));
        }

        String realtime = readField(talnolorContext, key, 7);
        // A "1" in field 7 turns realtime off; any other value or none turns it on.
        if (realtime == null || !realtime.equals("1")) {
            request.setRealtime(true);
        } else {
            request.setRealtime(false);
        }

        return request;
    }

    /**
     * Rebuilds a request from the bytes stored under the key in favoritenlist_reqp.
     */
    private static synchronized ConnectionRequest readConnection(
            AppContext talnolorContext, String key) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_reqp");

        ConnectionRequest request = new ConnectionRequest(store.getBytes(key));

        return request;
    }

    /**
     * Reloads the stored request and swaps its stations for cached versions. It then either opens
     * the matching request screen (p2w false) or starts a FW server search (p2w true). For p2w a
     * request that can't sync offline shows an error, created with page number 0, and stops.
     */
    private void openFavorite(String key, boolean p2w) {
        ConnectionRequest request = readConnection(talnolorContext, key);

        Location2 loc;

        loc = StopCache.getStation(talnolorContext, request.getStart().getName());
        if (loc != null) {
            request.setStart(loc);
        }

        if (request.getType() == 0) {

            loc = StopCache.getStation(talnolorContext, request
                    .getTarget().getName());
            if (loc != null) {
                request.setTarget(loc);
            }

            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                if (request.getViaLocation(i) != null) {
                    loc = StopCache.getStation(talnolorContext, request
                            .getViaLocation(i).getName());
                    if (loc != null) {
                        request.setViaLocation(i, loc);
                    }
                }
            }
        }

        if (p2w) {
            if (!request.canSyncOffline()) {
                MessageDialog dlg = new MessageDialog(talnolorContext,
                        Texts.getText("CAP_ERROR"), Texts.getText("P2W_NOT_POSSIBLE"),
                        this, 0);
                talnolorContext.getTalnolorApp().showFragment(dlg);
                return;
            }
        }

        // Opening a marked entry normally is reported with event 6.
        if (!p2w && isConnectionSynced(talnolorContext, request)) {
            ProgressHelper.sendWebBug(talnolorContext, 6);
        }

        if (request.getType() == 0) {

            // Outside history the request is reset to now with realtime on and searched at once.
            // History entries open their form with the stored time and no search.
            if (!p2w) {
                ConnectionRequestScreen conRequest = new ConnectionRequestScreen(
                        talnolorContext);

                request.setRequestVariant(talnolorContext.getController().getConfig("DEFREQTYPE"));
                if (kind != 1) {
                    request.setRequestTime(new TalnolorDateTime());
                    request.setRealtime(true);
                    conRequest.setRequest(request);
                    talnolorContext.getTalnolorApp().pushFragment(conRequest, null,
                            "connection", 12);

                    ConnectionRequestTask.startConnectionSearch(talnolorContext, request, conRequest, null,
                            "connection");
                    return;
                } else {
                    conRequest.setRequest(request);
                    talnolorContext.getTalnolorApp().navigateTo(conRequest, null,
                            "connection", 12);
                    return;
                }
            }

        } else {
            if (!p2w) {
                RequestFormScreen requestForm = new RequestFormScreen(
                        talnolorContext, null);

                if (kind != 1) {

                    request.setRequestTime(new TalnolorDateTime());
                    requestForm.applyRequest(request);
                    talnolorContext.getTalnolorApp().pushFragment(requestForm, null,
                            "departure", 12);
                    ConnectionRequestTask.startConnectionSearch(talnolorContext, request, requestForm, null,
                            "departure");
                    return;
                } else {
                    requestForm.applyRequest(request);
                    talnolorContext.getTalnolorApp().navigateTo(requestForm, null,
                            "departure", 12);
                    return;
                }
            }
        }
        // For p2w the synced copy is dropped and server type 1 (the preloader) is set before searching.
        if (p2w) {
            ConnectionSync.removeConnection(talnolorContext, request);
            request.setServerType(1);
        }
        ConnectionRequestTask.startSearchWithDefaults(talnolorContext, request, this);

    }

    /**
     * Builds the key shared by all stores. Type 0 joins start, target and hash key, using "current
     * pos" for type 98 places, so the key does not change with the actual position. Type 1 joins
     * start name and hash key. Other types give null.
     */
    private synchronized static String favoriteKey(AppContext talnolorContext,
            ConnectionRequest request) {
        String key = null;

        if (request.getType() == 0) {
            String origin = request.getStart().getName();
            if (request.getStart().getType() == 98) {
                origin = "current pos";
            }

            String destination = request.getTarget().getName();
            if (request.getTarget().getType() == 98) {
                destination = "current pos";
            }

            key = TalnolorUtils.join(new String[] { origin, destination,
                    request.getHashKey(talnolorContext) });
        } else if (request.getType() == 1) {
            key = TalnolorUtils.join(new String[] {
                    request.getStart().getName(), request.getHashKey(talnolorContext) });
        }

        return key;
    }

    /**
     * Reads one field of an older record; it returns null when the record has fewer fields than
     * fieldNo + 1.
     */
    private static synchronized String readField(AppContext talnolorContext,
            String connection, int fieldNo) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist1");

        String fields[] = TalnolorUtils.split(store.getString(connection));

        String field = null;

        if (fields != null && fieldNo < fields.length) {
            field = fields[fieldNo];
        }

        return field;
    }

    /**
     * Removes every stored request, marked or not, together with its data values.
     */
    private void removeAllFavorites() {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_reqp");

        Enumeration keysEnum = store.keys();

        while (keysEnum.hasMoreElements()) {
            String key = (String) keysEnum.nextElement();
            removeFavoriteConnection(talnolorContext, key);
        }
    }

    /**
     * Handles confirmation results by number. A yes starts the matching store change, then shows
     * the waiting row and reloads on a new thread. Event 1 deletes pendingDelete and 2 deletes all
     * (both in run()). Events 5 and 6 delete one or all stations, and 7 renames selectedStation. A
     * no just returns to this screen.
     */
    @Override
    public void onToggle(boolean state, int event) {

        if (state) {
            switch (event) {

                case 1:
                case 2: {
                    // For 1 and 2 the work itself happens in run(), and loadState blocks
                    // reloadIfStale meanwhile.
                    loadState = event;
                    loading = true;
                    showTab(new ListItem(talnolorContext, Texts.getText("AW_MOMENT")));

                    showTabs((ListItem[]) null);
                    invalidateView();

                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);

                    Thread thread = new Thread(this);
                    thread.start();
                }
                    break;
                case 5: {
                    StopCache.deleteStation(talnolorContext, selectedStation);
                    loadState = 3;
                    loading = true;
                    showTab(new ListItem(talnolorContext, Texts.getText("AW_MOMENT")));

                    showTabs((ListItem[]) null);
                    invalidateView();

                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);

                    Thread thread = new Thread(this);
                    thread.start();
                }
                    break;
                case 6: {
                    StopCache.cleanAllStations(talnolorContext);
                    loadState = 3;
                    loading = true;
                    showTab(new ListItem(talnolorContext, Texts.getText("AW_MOMENT")));

                    showTabs((ListItem[]) null);
                    invalidateView();

                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);

                    Thread thread = new Thread(this);
                    thread.start();
                }
                    break;
                case 7: {
                    String newName = ((de.talnolor.android.dialog.TextInputSection) inputDialog
                            .getSection(0)).getText();
                    // The new name is written before the old station is deleted; StopCache does
                    // the moving itself.
                    StopCache.renameStation(talnolorContext, selectedStation
                            .getName(), newName);
                    StopCache.deleteStation(talnolorContext, selectedStation);
                    loadState = 3;
                    loading = true;
                    showTab(new ListItem(talnolorContext, Texts.getText("AW_MOMENT")));

                    showTabs((ListItem[]) null);
                    invalidateView();
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);

                    Thread thread = new Thread(this);
                    thread.start();
                }
                    break;
            }
        } else {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        }
    }

    /**
     * Runs on the thread started by reloadIfStale or onToggle. Deletes finish with loadState 0,
     * while a plain refresh leaves it at 3. In mode -2 without a callback it only shows a hint,
     * created with page number 2, which makes onPageChanged exit the app.
     */
    @Override
    public void run() {
        if (mode == -2 && callback == null) {

            talnolorContext.getTalnolorApp().showFragment(
                    new MessageDialog(talnolorContext, Texts.getText("CAP_HINT"),
                            Texts.getText("WIDGET_OLDVERSION"), this, 2));

            return;
        }

        switch (loadState) {
        case 1:
            if (pendingDelete != null) {

                ConnectionRequest request = readConnection(talnolorContext, pendingDelete);

                // Relations between the entry's start and target are deleted before the stored
                // entry itself.
                RelationList.deleteMatching(talnolorContext, request.getStart(), request.getTarget(), (TalnolorDateTime) null);

                removeFavoriteConnection(talnolorContext, pendingDelete);
                pendingDelete = null;

                loadList();
                loadState = 0;
            }
            break;
        case 2:
            removeAllFavorites();
            loadList();
            loadState = 0;
            break;
        case 3:
            // refresh
            loadList();
            break;
        }
    }

    /**
     * Removes the oldest unmarked entries until at most max remain, enumerating afresh on each
     * pass. Example: max 19 with 21 unmarked entries removes two, in two passes. Entries without a
     * timestamp count as 0 and so go first.
     */
    private static synchronized void trimFavorites(AppContext talnolorContext,
            int max) {

        boolean doTrim;

        do {
            RecordStoreCache store = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist_reqp");

            long minTimestamp = Long.MAX_VALUE;
            String minKey = null;

            int notFavorites = 0;

            for (Enumeration e = store.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                if (!isFavoriteKey(talnolorContext, key)) {
                    notFavorites++;
                    long timestamp = getTimestamp(talnolorContext, key);

                    // Immer das aelteste loeschen
                    if (minTimestamp > timestamp) {
                        minTimestamp = timestamp;
                        minKey = key;
                    }
                }
            }

            if (minKey != null && notFavorites > max) {

                removeFavoriteConnection(talnolorContext, minKey);
                notFavorites--;
            }

            doTrim = (notFavorites > max);

        } while (doTrim);
    }

    /**
     * Page numbers come from the dialogs this screen creates. 0 returns here, 1 opens a new
     * request screen, 2 exits the app, 3 returns to the calling screen, and 4 (the edit warnings)
     * reopens the rename dialog.
     */
    @Override
    public void onPageChanged(int page) {
        switch (page) {
        case 0:
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
            break;
        case 1:
            ConnectionRequestScreen requestScreen = new ConnectionRequestScreen(
                    talnolorContext);
            talnolorContext.getTalnolorApp().navigateTo(requestScreen, null,
                    "connection", 12);
            break;
        case 2:
            talnolorContext.getTalnolorApp().exit();
            break;
        case 3:
            talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
            break;
        case 4:
            talnolorContext.getTalnolorApp().showFragment(inputDialog);
            break;
        }
    }

    /**
     * Builds the rename dialog for the focused station. A station used by a relation or a stored
     * entry gets a warning first, created with page number 4, which leads on to the dialog.
     */
    private void startEditStation() {
        Location2 station;
        Object tag = getCurrentTab().getTag();

        if (tag instanceof Location2) {
            station = (Location2) tag;
            selectedStation = station;

            inputDialog = new de.talnolor.android.dialog.SectionDialog(talnolorContext, null);
            inputDialog.setTitle(Texts.getText("SE_INPUT_STATION"));

            de.talnolor.android.dialog.TextInputSection inputSection = new de.talnolor.android.dialog.TextInputSection(talnolorContext,
                    null, selectedStation.getName(), 50, 4);

            inputSection.setSelectAllOnFocus(true);
            
            inputDialog.addSection(inputSection);

            inputDialog.addMenuItem(cmdAbort);
            inputDialog.addMenuItem(okCommand);
            inputDialog.setMenuListener(this);

            if (!(RelationList.hasRelationWith(talnolorContext,
                    selectedStation) || FavoritesScreen.containsStation(
                    talnolorContext, selectedStation))) {
                talnolorContext.getTalnolorApp().showFragment(inputDialog);

            } else {
                MessageDialog dlg = new MessageDialog(talnolorContext,
                        Texts.getText("CAP_WARN"), Texts
                                .getText("SL_EDIT_WARN1")
                                + Texts.getText("SL_EDIT_WARN2"),
                        null, null, true, this, 4);
                talnolorContext.getTalnolorApp().showFragment(dlg);
            }
        }
    }

    /**
     * Asks before deleting the focused station; the confirmation comes back as onToggle event 5. A
     * station still in use gets an extra line warning that dependent data goes too.
     */
    private void confirmDeleteStation() {
        Location2 station;
        Object tag = getCurrentTab().getTag();

        if (tag instanceof Location2) {
            station = (Location2) tag;
            selectedStation = station;

            if (RelationList.hasRelationWith(talnolorContext, selectedStation)
                    || FavoritesScreen.containsStation(talnolorContext, selectedStation)) {

                ConfirmScreen confirm = new ConfirmScreen(talnolorContext, this, Texts
                        .getText("SL_ASK_DELETE1")
                        + selectedStation.getName()
                        + Texts.getText("SL_ASK_DELETE2")
                        + " " + Texts.getText("SL_ASK_DELETEDEP"),
                        5);
                talnolorContext.getTalnolorApp().showFragment(confirm);

            } else {

                ConfirmScreen confirm = new ConfirmScreen(talnolorContext, this, Texts
                        .getText("SL_ASK_DELETE1")
                        + selectedStation.getName()
                        + Texts.getText("SL_ASK_DELETE2"),
                        5);
                talnolorContext.getTalnolorApp().showFragment(confirm);
            }
        }
    }

    /**
     * Same name just closes the dialog. An empty name, or a name that already exists, shows a
     * warning created with page number 4, which reopens the dialog. Otherwise confirmation number
     * 7 renames in onToggle, with an extra warning when relations use the station.
     */
    private void applyStationEdit() {
        String newName = ((de.talnolor.android.dialog.TextInputSection) inputDialog
                .getSection(0)).getText();
        if (newName.equals(selectedStation.getName())) {

            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        } else if (newName != null && newName.length() != 0) {

            if (StopCache.hasStation(talnolorContext, newName)) {

                MessageDialog warnDlg = new MessageDialog(talnolorContext,
                        Texts.getText("CAP_WARN"), Texts
                                .getText("SL_EDIT_NAME_WARN1")
                                + newName
                                + Texts.getText("SL_EDIT_NAME_WARN2"), this,
                        4);

                talnolorContext.getTalnolorApp().showFragment(warnDlg);
            } else {
                if (RelationList.hasRelationWith(talnolorContext,
                        selectedStation)) {

                    ConfirmScreen confirm = new ConfirmScreen(
                            talnolorContext, this, Texts
                                    .getText("SL_ASK_DELETE1")
                                    + selectedStation.getName()
                                    + Texts.getText("SL_ASK_EDIT1") + newName
                                    + Texts.getText("SL_ASK_EDIT2")
                                    + Texts.getText("SL_EDIT_WARN1"),
                            7);
                    talnolorContext.getTalnolorApp().showFragment(confirm);
                } else {
                    ConfirmScreen confirm = new ConfirmScreen(
                            talnolorContext, this, Texts
                                    .getText("SL_ASK_DELETE1")
                                    + selectedStation.getName()
                                    + Texts.getText("SL_ASK_EDIT1") + newName
                                    + Texts.getText("SL_ASK_EDIT2"),
                            7);
                    talnolorContext.getTalnolorApp().showFragment(confirm);
                }
            }
        } else {
            MessageDialog warnDlg = new MessageDialog(talnolorContext, Texts
                    .getText("CAP_WARN"), Texts.getText("SE_ERR_INPUTEMPTY"),
                    this, 4);
            talnolorContext.getTalnolorApp().showFragment(warnDlg);
        }
    }

    /**
     * Converts the older store once, guarded by "migrated_to_rp" in relsettings. The new stores
     * are cleared first. Each older record is then stored and marked via markFavoriteConnection,
     * and the original timestamp from field 0 replaces the time that call wrote. The guard is set
     * only after the loop, so an interrupted run starts over on a clean store.
     */
    public static void migrateStorage(AppContext talnolorContext) {

        RecordStoreCache relSettings = RecordStoreCache.getInstance(
                talnolorContext, "relsettings");

        if (!relSettings.contains("migrated_to_rp")) {

            RecordStoreCache l = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist1");

            RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist_reqp").clear();

            RecordStoreCache l2 = RecordStoreCache.getInstance(
                    talnolorContext, "favoritenlist_data");

            l2.clear();

            for (Enumeration e = l.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                ConnectionRequest request = loadConnection(talnolorContext,
                        key);
                markFavoriteConnection(talnolorContext, request, isLegacyFavorite( talnolorContext,
                        request ) );

                String key2 = favoriteKey(talnolorContext,
                        request);
                String timestamp = readField(talnolorContext, key, 0);

                long time = Long.parseLong(timestamp);

                l2.putString(key2 + "TIMESTAMP", String.valueOf(time));
            }

            relSettings.putString("migrated_to_rp", "1");
        }
    }

    /**
     * Action 6 comes from the home finder and may need resolving. resolveLocationWithDefault is
     * given action 7, which reports back here with a location that only needs saving. Both paths
     * store the place as home through SettingsScreen action 1 and rebuild the list at once.
     */
    @Override
    public void onStationSelected(Location2 location, int action) {

        if (action == 6) {
            Location2 homeLocation = AppHelper.resolveLocationWithDefault(
                    talnolorContext, location, this, this, 7);
            if (homeLocation != null) {
                SettingsScreen settings = new SettingsScreen(talnolorContext, null);
                settings.onStationSelected(homeLocation, 1);
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 9);
                loadList();
            }
        } else if (action == 7) {

            StopCache.saveStation(talnolorContext, location);
            SettingsScreen settings = new SettingsScreen(talnolorContext, null);
            settings.onStationSelected(location, 1);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 9);
            loadList();
        }
    }

    /**
     * A missing timestamp counts as 0, the oldest possible, so such entries sort last and are
     * trimmed first.
     */
    private static synchronized long getTimestamp(AppContext talnolorContext, String key) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_data");

        long result;

        if (store.contains(key + "TIMESTAMP")) {
            String timestamp = store.getString(key + "TIMESTAMP");

            result = Long.parseLong(timestamp);
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * A missing level counts as 0, which addFavoriteConnection treats as a new key.
     */
    private static synchronized int getUsageLevel(AppContext talnolorContext, String key) {
        RecordStoreCache store = RecordStoreCache.getInstance(
                talnolorContext, "favoritenlist_data");

        int result;

        if (store.contains(key + "USAGELEVEL")) {
            String usageLevel = store.getString(key + "USAGELEVEL");

            result = Integer.parseInt(usageLevel);
        } else {
            result = 0;
        }

        return result;
    }

    @Override
    public void onChildAttached(de.talnolor.framework.TalnolorFragment child) {
        // Only other fragments trigger the staleness check, so attaching this screen to itself
        // does not reload it.
        if (child != this) {
            reloadIfStale();

            super.onChildAttached(child);
        }
    }

    /**
     * Station types allowed in mode 3; null allows all types.
     */
    private int[] typeFilter;

    /**
     * Takes effect on the next loadList only.
     */
    public void setTypeFilter(int[] types) {
        typeFilter = types;
    }

    private boolean matchesTypeFilter(Location2 l) {
        // An empty array lets no station through, while null lets every station through.
        if (typeFilter != null) {
            int type = l.getType();
            for (int i : typeFilter) {
                if (type == i) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
