/*
 * Shows the candidate locations found for one Location2 as a tabbed list and reports the chosen
 * one to a StationSelectListener, together with the target value given at construction.
 * onShowContent starts a thread whose run first opens a WaitDialog and then, in state 1, searches
 * through ConnectionSearch. In mode 0 a single result is reported directly; several results are
 * drawn by populateList. onCommand handles back, choosing an entry, opening a nested list for
 * entries that need further resolution, the map view, and start or destination picks. The static
 * findLocations builds ConfigResolver URLs for the location or POI server, or falls back to
 * offline stops.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.DirectionArrowPanel;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MarketUpdateHandler;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.StationLoader;
import de.talnolor.framework.Styles;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;
import de.talnolor.framework.WaitDialog;

import java.util.Timer;
import java.util.Vector;

public class ItemSelectionTask extends TabbedScreen implements ActionListener, ValueListener, PageListener, Runnable {
    private StationSelectListener listener;
    /**
     * Handed back unchanged to the listener together with the chosen location.
     */
    private int target;
    /**
     * With 0, a search that returns exactly one location selects it without showing the list.
     */
    private int mode;
    /**
     * Passed to ConnectionSearch. When it is non-null it also enables the map entry and, together
     * with useDetails, the distance panels.
     */
    private String filter;
    private Location2 selected;
    private TalnolorFragment parentScreen;
    AppContext context;
    private boolean useDetails = false;
    /**
     * Null means no search has run yet, which makes onShowContent start one.
     */
    private Vector results = null;
    /**
     * Holds the list shown before the online search entry replaced it. While it is non-null, back
     * restores that list.
     */
    private Vector previousResults = null;
    private ListItem[] listItems = null;
    private WaitDialog verifyDialog;
    /**
     * 0 before the wait dialog is opened; 1 once the next run call should perform the search.
     */
    private int state = 0;
    /**
     * -1 means there is no preselected id; any other value makes run try that id first.
     */
    private int preselectedId = -1;
    private Command showMapButton = new Command(Texts.getText("DET_SHOW_MAP"), Command.DEFAULT_TYPE, 3);
    private String screenId;
    private Command startButton = new Command(Texts.getText("AS_START"), Command.DEFAULT_TYPE, 2);
    private Command destButton = new Command(Texts.getText("AS_ZIEL"), Command.DEFAULT_TYPE, 3);
    private ListItem mapButton;
    private Command mapTextButton = new Command(Texts.getText("MAP_TEXT_MAP"), Command.DEFAULT_TYPE, 5);
    /**
     * Set by updateCurrentLayout. It makes populateList open the map at once and makes
     * onValueChanged attach the details page to the parent screen. It is cleared after the details
     * page opens.
     */
    private boolean pendingSelect;

    /**
     * Adds the back and ok commands, with this as the menu listener. The screen id comes from the
     * current stack name, and the title from the location's text. The map entry is built here, but
     * only populateList adds it to the list.
     */
    public ItemSelectionTask(AppContext appContext, Location2 location2, StationSelectListener stationSelectListener, int i, TalnolorFragment talnolorFragment) {
        super(appContext);
        this.pendingSelect = false;
        this.context = appContext;
        this.screenId = appContext.getTalnolorApp().getCurrentStackName();
        AppHelper.applyIcon(this.showMapButton, new CachedImage(this.context, "haf_options", "MAP"));
        this.mapButton = new ListItem(this.context, Texts.getText("DET_SHOW_MAP"));
        this.selected = location2;
        this.parentScreen = talnolorFragment;
        this.listener = stationSelectListener;
        this.target = i;
        addMenuItem(this.backCommand);
        addMenuItem(this.okCommand);
        setMenuListener(this);
        this.active = false;
        setTitle(Texts.getText("LVL_CAP") + ": " + location2.toString());
    }

    /**
     * Also sets the search mode and filter, and offers the map command only for a location without
     * a provider.
     */
    public ItemSelectionTask(AppContext appContext, Location2 location2, StationSelectListener stationSelectListener, int i, TalnolorFragment talnolorFragment, int i2, String str) {
        this(appContext, location2, stationSelectListener, i, talnolorFragment);
        this.mode = i2;
        this.filter = str;
        if (location2.getProvider() == null) {
            addMenuItem(this.showMapButton);
        }
    }

    /**
     * Same as the base constructor but with an explicit screen id; onCommand uses it when opening
     * nested lists.
     */
    public ItemSelectionTask(AppContext appContext, Location2 location2, StationSelectListener stationSelectListener, int i, TalnolorFragment talnolorFragment, String str) {
        this(appContext, location2, stationSelectListener, i, talnolorFragment);
        this.screenId = str;
    }

    public void setUseDetails(boolean z) {
        this.useDetails = z;
    }

    public void updateCurrentLayout() {
        this.pendingSelect = true;
    }

    @Override
    public void onCommand(Command command, TalnolorFragment talnolorFragment) {
        Location2 location2;
        Location2 tabLocation = null;
        // Back first restores the results from before an online search. Only when there are none
        // does it return to the parent screen.
        if (command == this.backCommand) {
            if (canGoBack()) {
                goBack();
            } else {
                this.context.getTalnolorApp().navigateTo(this.parentScreen, this, this.screenId, 9);
            }
        } else if (command == this.okCommand) {
            // The "so" entry repeats the search through a new wait dialog; state 1 makes that
            // dialog's run call search at once. The current results move to previousResults so
            // that back can show them again.
            if (getCurrentTab().getSelection() != null && getCurrentTab().getSelection().equals("so")) {
                selectTab(0);
                this.previousResults = this.results;
                this.results = null;
                this.verifyDialog = new WaitDialog(this.context, Texts.getText("LV_ASK_VERIFY"), this, this, 1);
                this.state = 1;
                this.context.getTalnolorApp().dispatchAction(this.verifyDialog);
            } else if (getCurrentTab() == this.mapButton) {
                selectTab(1);
                onCommand(this.showMapButton, talnolorFragment);
            } else {
                // A tab without a Location2 tag leaves tabLocation null, so the command does
                // nothing.
                try {
                    tabLocation = (Location2) getCurrentTab().getTag();
                } catch (Exception e) {
                }
                if (tabLocation != null) {
                    // An entry flagged as selected needs further resolution, so a nested list is
                    // opened for it with the same listener, target, parent and screen id. While
                    // AppHelper.busy is set the list is shown directly instead of being navigated
                    // to.
                    if (tabLocation.getSelected()) {
                        ItemSelectionTask itemSelectionTask = new ItemSelectionTask(this.context, tabLocation, this.listener, this.target, this.parentScreen, this.screenId);
                        if (AppHelper.busy) {
                            this.context.getTalnolorApp().showFragment((TalnolorFragment) itemSelectionTask);
                        } else {
                            this.context.getTalnolorApp().navigateTo(itemSelectionTask, this.parentScreen, this.screenId, 7);
                        }
                    } else {
                        // When the searched location has type 101, the chosen entry takes its name
                        // as display name, its display name as name, and its type, before it is
                        // reported.
                        if (!(this.selected == null || this.selected.getType() != 101 || tabLocation == null)) {
                            tabLocation.setDisplayName(this.selected.getName());
                            tabLocation.setName(this.selected.getDisplayName());
                            tabLocation.setType(101);
                        }
                        this.listener.onStationSelected(tabLocation, this.target);
                    }
                }
            }
        } else if (command == this.showMapButton || command == this.mapTextButton) {
            if (getCurrentTab() == this.mapButton) {
                selectTab(1);
            }
            // The searched location is preferred; the current tab's tag is used only when there is
            // none.
            if (this.selected != null) {
                location2 = this.selected;
            } else {
                try {
                    location2 = (Location2) getCurrentTab().getTag();
                } catch (Exception e2) {
                    location2 = this.selected;
                }
            }
            if (location2 == null && this.selected.getOriginX() != 0 && this.selected.getOriginY() != 0) {
                location2 = this.selected;
            }
            if (location2 != null) {
                // The map opens through a DelayedTask on a new timer with no delay. The task
                // receives 0 for the map command and 1 for the text map command.
                new Timer().schedule(new DelayedTask(this.context, this, command.equals(this.showMapButton) ? 0 : 1), 0L);
            }
        } else if (command.equals(this.startButton) || command.equals(this.destButton)) {
            // tabLocation is still null in this branch, so a tab without a Location2 tag leaves
            // location2 null and nothing happens.
            try {
                location2 = (Location2) getCurrentTab().getTag();
            } catch (Exception e3) {
                location2 = tabLocation;
            }
            if (location2 != null) {
                if (!(this.selected == null || this.selected.getType() != 101 || location2 == null)) {
                    location2.setDisplayName(this.selected.getName());
                    location2.setName(this.selected.getDisplayName());
                    location2.setType(101);
                }
                // The station is saved, then handed to a new ConnectionRequestScreen with 3 for
                // the start command and 4 for the destination command.
                StopCache.saveStation(this.context, location2);
                new ConnectionRequestScreen(this.context).onStationSelected(location2, command.equals(this.startButton) ? 3 : 4);
            }
        }
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        this.mapButton.setSelection("showMap");
        // Existing results are only redrawn. Without results, the search starts on a background
        // thread from state 0.
        if (this.results == null) {
            this.state = 0;
            new Thread(this).start();
            return;
        }
        populateList();
    }

    private void populateList() {
        // The current index is kept so the redrawn list keeps its position.
        int selectedIndex = getSelectedIndex();
        Vector vector = new Vector();
        for (int i = 0; i < this.results.size(); i++) {
            Location2 location2 = (Location2) this.results.elementAt(i);
            CachedImage icon = TalnolorUtils.stationImage(this.context, location2);
            // A broken image is dropped, so the entry shows without an icon.
            if (icon.isBroken()) {
                icon = null;
            }
            ListItem directionArrowPanel;
            // Distance panels are used only when a filter is set and details were requested.
            if (this.filter == null || !this.useDetails) {
                directionArrowPanel = new ListItem(this.context, icon, location2.getName());
            } else {
                directionArrowPanel = new DirectionArrowPanel(this.context, icon, location2.getName(), true, 255);
                ((DirectionArrowPanel) directionArrowPanel).setLocationSource(location2);
                ((DirectionArrowPanel) directionArrowPanel).setDistanceVisible(true);
            }
            // A non-zero index becomes a distance subtitle: below 1000 in metres, otherwise in
            // kilometres with one decimal in the default locale's format. For example, 2500
            // becomes "[2.5km]".
            if (location2.getIndex() != 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(location2.getIndex() < 1000.0f ? "[" + location2.getIndex() + "m" : "[" + String.format("%.1f", Float.valueOf(location2.getIndex() / 1000.0f)) + "km");
                stringBuilder.append("]");
                directionArrowPanel.setSubtitle(stringBuilder.toString());
            }
            directionArrowPanel.setStyleRes(1);
            // Row styles depend only on the position among the results; the map and online entries
            // added afterwards do not shift them.
            if (this.results.size() == 1) {
                directionArrowPanel.setStyle("TA_LIST_BUTTON");
            } else if (i == 0) {
                directionArrowPanel.setStyle("TA_LIST_TOP");
            } else if (i == this.results.size() - 1) {
                directionArrowPanel.setStyle("TA_LIST_LAST");
            } else {
                directionArrowPanel.setStyle("TA_LIST_MEMBER");
            }
            directionArrowPanel.setTag(location2);
            vector.addElement(directionArrowPanel);
        }
        // The map entry appears only when not busy and a filter is set. It goes to the top only
        // when the searched location has no provider.
        if (!(AppHelper.busy || this.filter == null)) {
            this.mapButton.onTextChanged2(Styles.MAP_ENTRY);
            this.mapButton.setStyle("TA_NEXT");
            if (selected.getProvider() == null)
                vector.insertElementAt(this.mapButton, 0);
        }
        // The online search entry is tagged "so", which the ok branch of onCommand recognises. It
        // is offered only to a StationLoader listener with online lookup enabled.
        if ((this.listener instanceof StationLoader) && this.context.getController().isOnlineLookupEnabled()) {
            ListItem listItem = new ListItem(this.context, new CachedImage(this.context, "haf_buttons", "WEITER"), Texts.getText("CMD_SEARCH_ONLINE"));
            listItem.setSelection("so");
            listItem.onTextChanged2(Styles.ONLINE_ENTRY);
            listItem.setStyle("TA_NEXT");
            vector.addElement(listItem);
        }
        ListItem[] listItemArr = new ListItem[vector.size()];
        vector.copyInto(listItemArr);
        showTabsAt(listItemArr, selectedIndex);
        // After updateCurrentLayout, the map opens as soon as the list is drawn.
        if (this.pendingSelect) {
            onCommand(this.showMapButton, this);
        }
    }

    /**
     * Returns an empty list when online lookup is off, and null when the request was cancelled
     * before fetching. No parameters are set, so build adds no '?'; the separator and the parser's
     * request string are appended here instead. A parser error becomes a MessageException.
     */
    private static Vector queryLocationServer(AppContext appContext, HttpRequestTask httpRequestTask, Location2 location2) throws MessageException {
        if (!appContext.getController().isOnlineLookupEnabled()) {
            return new Vector();
        }
        ConfigResolver configResolver = new ConfigResolver(appContext.getController().getConfig("URL_LOCATION_SERVER"), appContext.getController().getConfig("URL_LOCATION_DOCUMENT"));
        LocationParser locationParser = new LocationParser(appContext);
        String buildRequest = locationParser.buildRequest(appContext, location2);
        if (httpRequestTask.isCancelled()) {
            return null;
        }
        Vector parse = locationParser.parse(httpRequestTask.fetch(ConfigResolver.applyLanguage(appContext, configResolver.build()) + "?" + buildRequest), false);
        if (locationParser.getError() != null) {
            throw new MessageException(locationParser.getError());
        }
        return parse;
    }

    /**
     * Parameter names come from the controller's configuration. Extra fixed pairs URL_POI_KEY_n
     * and URL_POI_VAL_n are read for n = 0, 1, and so on, until a key is missing. A bounding box
     * is sent when z2 is set and URL_POI_MINX is configured; otherwise the location's origin
     * coordinates are sent. z is passed to the parser.
     */
    private static Vector queryPois(AppContext appContext, HttpRequestTask httpRequestTask, Location2 location2, int i, String str, int i2, boolean z, boolean z2, int i3, int i4, int i5, int i6) throws MessageException {
        ConfigResolver configResolver = new ConfigResolver(appContext.getController().getConfig("URL_POI_SERVER"), appContext.getController().getConfig("URL_POI_DOCUMENT"));
        configResolver.addDefaults(appContext);
        LocationParser locationParser = new LocationParser(appContext);
        int i7 = 0;
        while (appContext.getController().hasKey("URL_POI_KEY_" + i7)) {
            configResolver.addParam(appContext.getController().getConfig("URL_POI_KEY_" + i7), appContext.getController().getConfig("URL_POI_VAL_" + i7));
            i7++;
        }
        configResolver.addParam(appContext.getController().getConfig("URL_POI_NUMBER"), "30");
        if (i2 != 0) {
            configResolver.addParam(appContext.getController().getConfig("URL_POI_STOPCLASS"), i2 + "");
            // Adding the number key again replaces "30" with "1" but keeps the key's place in the
            // query order.
            configResolver.addParam(appContext.getController().getConfig("URL_POI_NUMBER"), "1");
        }
        if (location2.getProvider() != null) {
            configResolver.addParam(appContext.getController().getConfig("URL_POI_ATTR"), location2.getProvider());
        }
        configResolver.addParam(appContext.getController().getConfig("URL_POI_LOC"), i + "");
        if (z2 && appContext.getController().hasKey("URL_POI_MINX")) {
            configResolver.addParam(appContext.getController().getConfig("URL_POI_MINX"), i3 + "");
            configResolver.addParam(appContext.getController().getConfig("URL_POI_MAXX"), i4 + "");
            configResolver.addParam(appContext.getController().getConfig("URL_POI_MINY"), i5 + "");
            configResolver.addParam(appContext.getController().getConfig("URL_POI_MAXY"), i6 + "");
        } else {
            configResolver.addParam(appContext.getController().getConfig("URL_POI_X"), location2.getOriginX() + "");
            configResolver.addParam(appContext.getController().getConfig("URL_POI_Y"), location2.getOriginY() + "");
        }
        if (!str.equals("")) {
            configResolver.addParam(appContext.getController().getConfig("URL_POI_TYPE"), str);
        }
        // Cancellation is checked only once, after the URL is built and before fetching.
        if (httpRequestTask.isCancelled()) {
            return null;
        }
        Vector parse = locationParser.parse(httpRequestTask.fetch(ConfigResolver.applyLanguage(appContext, configResolver.build())), z);
        if (locationParser.getError() != null) {
            throw new MessageException(locationParser.getError());
        }
        return parse;
    }

    /**
     * Returns null if the request is cancelled at the start or after the online query. Online, i
     * of 0 without a bounding box queries the location server, and anything else queries the POI
     * server. A single result flagged as selected is resolved again through the location server.
     * When the server, network or offline-mode checks rule out going online, an empty list is
     * returned, unless offline mode with offline stations only is set; then nearby offline stops
     * are returned.
     */
    public static Vector findLocations(AppContext appContext, HttpRequestTask httpRequestTask, Location2 location2, int i, String str, int i2, boolean z, boolean z2, int i3, int i4, int i5, int i6) throws MessageException {
        if (!httpRequestTask.isCancelled()) {
            Vector queryPois = new Vector();
            if (appContext.getController().hasP2wOrTalnolorServer() && AppHelper.isNetworkConnected(appContext) && !SettingsScreen.isOfflineMode(appContext)) {
                queryPois = (i == 0 && !z2) ? queryLocationServer(appContext, httpRequestTask, location2) : queryPois(appContext, httpRequestTask, location2, i, str, i2, z, z2, i3, i4, i5, i6);
                if (!httpRequestTask.isCancelled()) {
                    if (queryPois.size() != 1 || !((Location2) queryPois.elementAt(0)).getSelected()) {
                        return queryPois;
                    }
                    return queryLocationServer(appContext, httpRequestTask, (Location2) queryPois.elementAt(0));
                }
            } else if (!SettingsScreen.isOfflineMode(appContext) || !appContext.getController().useOfflineStationsOnly()) {
                return queryPois;
            } else {
                return OfflinePlans.findNearbyStops(location2);
            }
        }

        return null;
    }

    /**
     * Null or empty lists are ignored, so onShowContent still searches in that case.
     */
    public void setResults(Vector vector) {
        if (vector != null && vector.size() != 0) {
            this.results = vector;
        }
    }

    public Vector getResults() {
        return this.results;
    }

    /**
     * True after a search online replaced the first results, which back then shows again.
     */
    private boolean canGoBack() {
        return this.previousResults != null;
    }

    private void goBack() {
        this.results = this.previousResults;
        this.previousResults = null;
        populateList();
    }

    public void setPreselectedId(int i) {
        this.preselectedId = i;
    }

    /**
     * run is entered first with state 0, which only opens the wait dialog and switches to state 1;
     * the search happens on a later run call. The dialog's cancellation is checked between steps,
     * and a cancelled search returns without changing the screen.
     */
    @Override
    public void run() {
        if (this.state == 0) {
            this.verifyDialog = new WaitDialog(this.context, Texts.getText("LV_ASK_VERIFY"), this, this, 1);
            this.state = 1;
            this.context.getTalnolorApp().dispatchAction(this.verifyDialog);
        } else if (this.state == 1) {
            try {
                if (this.verifyDialog.isCancelled()) {
                    return;
                }
                if (this.preselectedId != -1) {
                    // The id is searched as a Location2 built from its decimal text. If the check
                    // below rejects the result, results is cleared so the search by the selected
                    // location runs next.
                    this.results = ConnectionSearch.search(this.context, this.verifyDialog.getConnection(), new Location2("" + this.preselectedId), this.mode, this.filter, 0);
                    if (this.verifyDialog.isCancelled()) {
                        return;
                    }
                    // the preselected result is only used if it matches the requested location
                    if (this.results == null || this.results.size() != 1 || !((Location2) this.results.elementAt(0)).getName().equals(this.selected.getName())) {
                        this.results = null;
                    }
                }
                if (this.results == null) {
                    this.results = ConnectionSearch.search(this.context, this.verifyDialog.getConnection(), this.selected, this.mode, this.filter, 0);
                }
                if (this.verifyDialog.isCancelled()) {
                    return;
                }
            } catch (TalnolorException e) {
                if (!this.verifyDialog.isCancelled()) {
                    this.context.getTalnolorApp().dispatchAction(e.createErrorDialog(this.context, this, 1));
                }
                return;
            } catch (MessageException e2) {
                if (this.verifyDialog.isCancelled()) {
                    return;
                }
                // An error text equal to MarketUpdateHandler.marketId leads to an update prompt
                // instead of results.
                if (MarketUpdateHandler.marketId.equals(e2.getErrorText())) {
                    MarketUpdateHandler.askForUpdate(this.context, this, 1);
                    return;
                }
                // Any other message error retries the normal search if nothing was found yet. A
                // second message error leaves results null, which ends in the empty-output
                // message.
                try {
                    if (this.results == null) {
                        this.results = ConnectionSearch.search(this.context, this.verifyDialog.getConnection(), this.selected, this.mode, this.filter, 0);
                    }
                    if (this.verifyDialog.isCancelled()) {
                        return;
                    }
                } catch (TalnolorException e3) {
                    if (!this.verifyDialog.isCancelled()) {
                        this.context.getTalnolorApp().dispatchAction(e3.createErrorDialog(this.context, this, 1));
                    }
                    return;
                } catch (MessageException e4) {
                    if (this.verifyDialog.isCancelled()) {
                        return;
                    }
                    this.results = null;
                }
            }
            // A single result in mode 0 returns straight to the parent screen and goes to the
            // listener. Several results, or any other mode, show the list; no results show an
            // error dialog.
            if (this.results != null && this.results.size() == 1 && this.mode == 0) {
                if (this.selected != null && this.selected.getType() == 101) {
                    Location2 location2 = (Location2) this.results.elementAt(0);
                    location2.setDisplayName(this.selected.getName());
                    location2.setName(this.selected.getDisplayName());
                    location2.setType(101);
                }
                this.context.getTalnolorApp().navigateTo(this.parentScreen, this, null, 9);
                this.listener.onStationSelected((Location2) this.results.elementAt(0), this.target);
            } else if (this.results != null && this.results.size() > 0) {
                populateList();
                this.context.getTalnolorApp().navigateTo(this, this, this.screenId, 9);
            } else {
                this.context.getTalnolorApp().dispatchAction(new MessageDialog(this.context, Texts.getText("CAP_ERROR"), Texts.getText("LV_ERR_OUTPUTEMPTY"), this, 1));
            }
        }
    }

    /**
     * The map target is the searched location, or else the current tab's tag. Without map flyouts,
     * the first result is used instead. i of 0 calls applyResult with false, and any other value
     * calls it with true. The page's parent is the parent screen after updateCurrentLayout, and
     * this list otherwise.
     */
    @Override
    public void onValueChanged(int i) {
        BasePage showDetailsPage;
        Location2 location2 = null;
        if (this.selected != null) {
            location2 = this.selected;
        } else {
            try {
                location2 = (Location2) getCurrentTab().getTag();
            } catch (Exception e) {
            }
        }
        if (location2 == null && this.selected.getOriginX() != 0 && this.selected.getOriginY() != 0) {
            location2 = this.selected;
        }
        if (location2 != null) {
            if (this.mapButton != null) {
                // Changes the entry's selection away from "showMap", which onShowContent sets
                // again when the list reappears.
                this.mapButton.setSelection("no select");
            }
            if (this.pendingSelect) {
                showDetailsPage = BasePage.create(this.context, this.parentScreen);
            } else {
                showDetailsPage = BasePage.create(this.context, this);
            }
            if (this.context.getController().useMapFlyout()) {
                showDetailsPage.addAll(this.selected);
            } else {
                location2 = (Location2) this.results.elementAt(0);
            }
            if (i == 0) {
                showDetailsPage.applyResult(this, location2, this.listener, this.target, false);
            } else {
                showDetailsPage.applyResult(this, location2, this.listener, this.target, true);
            }
            this.pendingSelect = false;
            this.context.getTalnolorApp().navigateTo(showDetailsPage, this, this.screenId, 7);
        }
    }

    /**
     * 0 shows this list again, 1 returns to the parent screen, and other values are ignored.
     */
    @Override
    public void onPageChanged(int i) {
        switch (i) {
            case 0:
                this.context.getTalnolorApp().navigateTo(this, this, this.screenId, 9);
                return;
            case 1:
                this.context.getTalnolorApp().navigateTo(this.parentScreen, this.parentScreen, this.screenId, 9);
                return;
            default:
                return;
        }

    }
}
