/*
 * Builds and runs a station departure/arrival request form: a station input, a date/time field
 * with departure/arrival switching, an optional options row, product filters from
 * ConnectionOptionsScreen2, and a search button. The constructor lays out the list items once, and
 * refresh() re-derives the search button state, its menu items and the options summary from the
 * current field values. buildRequest() turns the fields into a ConnectionRequest, which is used
 * for validation, for searches and for the map marker. onCommand() dispatches on the command and
 * on the currently selected tab, and station choices come back through onStationSelected().
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.ExpandableItem;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Styles;
import de.talnolor.framework.TabFragmentPage;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * Acts as its own menu listener and station-select listener, so all commands and station results
 * from child items come back into onCommand() and onStationSelected().
 */
public final class RequestFormScreen extends InputScreen implements ActionListener, StationSelectListener {
   // States of the search button, set in refresh()
   private static int STATE_VALID = 1;
   /**
    * Chosen when text is present but neither the station/relation check nor the offline plans
    * accept the request.
    */
   private static int STATE_OFFLINE = 2;
   /**
    * Chosen when the station field is null or empty; pressing search then shows an
    * incomplete-input dialog instead of searching.
    */
   private static int STATE_EMPTY = 3;
   /**
    * Only compared against the current tab in onCommand(); an okCommand on it is treated like
    * submitCommand.
    */
   private ExpandableItem collapsibleSection;
   /**
    * Read when the search button is pressed; only STATE_EMPTY changes what happens there.
    */
   private int currentState;
   private Command updateAction;
   private Command homeAction;
   /**
    * Three-entry colour set applied to departureArrivalButton by refresh() while dateField is in
    * departure mode; dateStatesOff is used otherwise.
    */
   private int[] dateStatesOn;
   private int[] dateStatesOff;
   private Command nowAction;
   private Command optionAction;
   private Command expandAction;
   private Command resetProductsAction;
   private final int initialMode;
   private Command offlineSearchAction;
   /**
    * Last time passed to setDateFilter(), which also writes it into dateField's tag.
    */
   private TalnolorDateTime dateFilter;
   /**
    * Parent fragment, used as the navigation target when the back command arrives.
    */
   private TalnolorFragment listener;
   private ListItem searchButton;
   private ListItem nowButton;
   private ListItem othersButton;
   private ListItem favoritesButton;
   private ListItem departureArrivalButton;
   private InputField locationField;
   private DateTimeField dateField;
   private ListItem optionButton;
   private ConnectionOptionsScreen2 productPanel;

   public RequestFormScreen(AppContext context, TalnolorFragment parent) {
      super(context);
      this.updateAction = new Command(Texts.getText("CMD_CR_UPDATE"), Command.DEFAULT_TYPE, 5);
      this.homeAction = new Command(Texts.getText("REQ_HOME"), Command.DEFAULT_TYPE, 3);
      this.dateStatesOn = new int[]{Styles.COLOR_ACTIVE, Styles.COLOR_ACTIVE, Styles.COLOR_INACTIVE};
      this.dateStatesOff = new int[]{Styles.COLOR_INACTIVE, Styles.COLOR_ACTIVE, Styles.COLOR_ACTIVE};
      this.nowAction = new Command(Texts.getText("CMD_START_STATIONS"), Command.DEFAULT_TYPE, 40);
      this.optionAction = new Command(Texts.getText("CMD_START_STATIONS"), Command.DEFAULT_TYPE, 40);
      this.expandAction = new Command(Texts.getText("CMD_START_STATIONS"), Command.DEFAULT_TYPE, 40);
      this.resetProductsAction = new Command(Texts.getText("AN_AB_RESET_PRODUCTS"), Command.DEFAULT_TYPE, 9);
      this.dateFilter = null;
      this.initialMode = 0;
      this.offlineSearchAction = new Command(Texts.getText("CR_SEARCH_OFFLINE"), Command.DEFAULT_TYPE, 3);
      AppHelper.applyIcon(this.updateAction, new CachedImage(this.talnolorContext, "haf_options", "REFRESH"));
      AppHelper.applyIcon(this.offlineSearchAction, new CachedImage(this.talnolorContext, "haf_options", "OFFLINE"));
      this.searchButton = new ListItem(this.talnolorContext, Texts.getText("CR_SEARCH"));
      this.nowButton = new ListItem(this.talnolorContext, new CachedImage(this.talnolorContext, "haf_buttons", "JETZT"), Texts.getText("TIM_NOW"));
      this.othersButton = new ListItem(this.talnolorContext, new CachedImage(this.talnolorContext, "haf_buttons", "OTHERS"), Texts.getText("REQ_TITLE"));
      this.favoritesButton = new ListItem(this.talnolorContext, new CachedImage(this.talnolorContext, "haf_menu", "FAV"), Texts.getText("FAVORITEN"));
      this.departureArrivalButton = new ListItem(this.talnolorContext, new CachedImage[]{new CachedImage(this.talnolorContext, "haf_buttons", "UNKNOWN")}, new String[]{Texts.getText("DEPARTURE"), " | ", Texts.getText("ARRIVAL")}, new String[]{"BR", "  ", "BL"});
      this.dateFilter = new TalnolorDateTime();
      this.listener = parent;
      this.addMenuItem(this.okCommand);
      this.addMenuItem(this.backCommand);
      this.setMenuListener(this);
      // With REQUEST_WITH_FAVORITES set to "1", the menu becomes a two-tab page holding station
      // favourites (filtered to type 1) and request favourites, and the tab layout is used as the
      // container.
      if ("1".equals(this.talnolorContext.getController().getConfig("REQUEST_WITH_FAVORITES"))) {
         FavoritesScreen stationFavorites = new FavoritesScreen(this.talnolorContext, 3, 0, this);
         stationFavorites.setTypeFilter(new int[]{1});
         FavoritesScreen requestFavorites = new FavoritesScreen(this.talnolorContext, 2, 0, this);
         this.setMenuDelegate(new TabFragmentPage(this.talnolorContext, new TalnolorFragment[]{stationFavorites, requestFavorites}, new String[]{Texts.getText("LOC_TITLE"), Texts.getText("ANAB_TITLE")}));
         this.setContainerId(de.talnolor.android.dbzugradarpv.R.layout.haf_mainview_scrollview_content_tab_content);
      }

      this.setSingleTab(new ListItem(this.talnolorContext, TalnolorApp.sharedState, Texts.getText("ANAB_TITLE")));
      Vector items = new Vector();
      // The station input is created with mode 3 when AppHelper.busy is set and with mode 6
      // otherwise.
      int fieldMode = AppHelper.busy ? 3 : 6;
      this.locationField = new InputField(this.talnolorContext, (String)null, "locItem", "", fieldMode, 0, this);
      this.locationField.setStationName(Texts.getText("LOC_STATION"));
      this.locationField.setDefaultText("1");
      this.locationField.setStyle("TA_ANAB_DEP");
      this.locationField.setFilterTypes(new int[]{1});
      this.locationField.setResultMode(1);
      this.locationField.setIcon(new CachedImage(this.talnolorContext, "haf_halt"));
      this.locationField.setSecondaryIcon(new CachedImage(this.talnolorContext, "haf_currpos"));
      this.locationField.setLongClickAction(this.homeAction);
      // Restores the last station name that refresh() saved, but only if StopCache still resolves
      // it, so a stale name never pre-fills the field.
      RecordStoreCache requestStore = RecordStoreCache.getInstance(this.talnolorContext, "AbfahrtRequest");
      String savedStation = requestStore.getString("station");
      if (savedStation != null && StopCache.getStation(this.talnolorContext, savedStation) != null) {
         this.locationField.setTag(StopCache.getStation(this.talnolorContext, savedStation));
      }

      // Pads the first description to the longer of the station and direction labels so the two
      // fields line up.
      this.locationField.setDescriptions(new String[]{"BL" + TalnolorUtils.longestString(new String[]{Texts.getText("LOC_STATION"), Texts.getText("AN_AB_DIRECTION")}) + "  ", "  "});
      items.addElement(this.locationField);
      this.dateField = new DateTimeField(this.talnolorContext, Texts.getText("CAL_TIMEDATE") + "   ", "inputDate", "", true, "", "", this);
      // Needs dateField to exist, because it writes the current time into that field's tag.
      this.resetDateFilter();
      this.dateField.setDescriptions(new String[]{"BL", "  "});
      this.dateField.setStyle("TA_DATE_TIME");
      ListItem nowItem = new ListItem(this.talnolorContext, Texts.getText("TIM_NOW"));
      nowItem.setStyle("TA_NOW");
      // In separate-options mode the date field gets an extra sub-item that opens the product
      // panel through optionAction.
      if (this.talnolorContext.getController().separateOptionsView()) {
         ListItem optionItem = new ListItem(this.talnolorContext, Texts.getText("CMD_OPTION"));
         optionItem.setStyle("TA_OPTION");
         this.dateField.setSubItems(new ListItem[]{nowItem, optionItem}, new Command[]{this.nowAction, this.optionAction}, false, this);
      } else {
         this.dateField.setSubItems(new ListItem[]{nowItem}, new Command[]{this.nowAction}, false, this);
      }

      items.addElement(this.dateField);
      // optionButton is only created in this mode and stays null otherwise, so refresh() touches
      // it only under the same check.
      if (this.talnolorContext.getController().separateOptionsView()) {
         this.optionButton = new ListItem(this.talnolorContext, "");
         this.optionButton.setStyle("TA_OPTION");
         this.optionButton.setDescriptions(new String[]{"  "});
         this.optionButton.setTextSize(7);
         // Starts hidden; refresh() shows it once the request describes any options.
         this.optionButton.setVisible(false);
         this.optionButton.setLongClickAction(this.resetProductsAction);
         items.addElement(this.optionButton);
      }

      this.departureArrivalButton.setStyle("TA_DATE_TIME_ANAB");
      this.productPanel = new ConnectionOptionsScreen2(this.talnolorContext, this);
      // The product panel adds its own items to the list here, so they sit between the
      // date/options rows and the search button.
      if (this.talnolorContext.getController().separateOptionsView()) {
         this.productPanel.initMenu(items, (TalnolorFragment)this);
      } else {
         this.productPanel.addCommandOption(items, this);
      }

      // Separators get "no select" so they cannot become the current tab.
      ListItem topSeparator = new ListItem(this.talnolorContext, "");
      topSeparator.setSelection("no select");
      topSeparator.setStyle("TA_SEPARATOR");
      items.addElement(topSeparator);
      this.searchButton.setStyle("TA_SHOW");
      this.searchButton.setTextSize(15);
      items.addElement(this.searchButton);
      ListItem bottomSeparator = new ListItem(this.talnolorContext, "");
      bottomSeparator.setSelection("no select");
      bottomSeparator.setStyle("TA_SEPARATOR");
      items.addElement(bottomSeparator);
      // Tab order follows insertion order: station, date, optional options row, product items,
      // separator, search button, separator.
      ListItem[] tabItems = new ListItem[items.size()];
      items.copyInto(tabItems);
      this.showTabs(tabItems);
      this.selectTabItem(this.locationField);
   }

   /**
    * Sets the date field to the current time; the dateFilter field is left as it is.
    */
   private void resetDateFilter() {
      TalnolorDateTime now = new TalnolorDateTime();
      this.dateField.setTag(now);
   }

   public void refresh() {
      // Clears the offline sub-item first, so it only reappears when the valid branch below adds
      // it again.
      this.searchButton.setSubItems((ListItem[])null, (Command[])null, false, this);
      ConnectionRequest request = this.buildRequest();
      RecordStoreCache requestStore = RecordStoreCache.getInstance(this.talnolorContext, "AbfahrtRequest");
      // Saves the station name only when it resolves in StopCache, which is the same check the
      // constructor uses when restoring it.
      if (StopCache.getStation(this.talnolorContext, (String)this.locationField.getValue()) != null) {
         requestStore.putString("station", (String)this.locationField.getValue());
      }

      // For example, with OFFLINE_ONLY set to "1", the outcome rests on
      // OfflinePlans.checkOfflineRequest alone: true gives STATE_VALID, false gives STATE_OFFLINE.
      if (this.locationField.getValue() != null && ((String)this.locationField.getValue()).length() != 0) {
         // The search counts as valid only when offline-only mode is off and either the typed text
         // resolves to a cached station whose relation is valid or the offline plans can answer
         // the request; in offline-only mode the plain search already runs offline. The inner null
         // test is always false once the station was found, so only the relation check decides
         // that branch.
         if (!"1".equals(this.talnolorContext.getController().getConfig("OFFLINE_ONLY")) && (StopCache.getStation(this.talnolorContext, (String)this.locationField.getValue()) != null && (StopCache.getStation(this.talnolorContext, (String)this.locationField.getValue()) == null || RelationList.isRelationValid(this.talnolorContext, request, null)) || OfflinePlans.checkOfflineRequest(this.talnolorContext, request))) {
            this.currentState = STATE_VALID;
            ListItem offlineItem = new ListItem(this.talnolorContext, "");
            offlineItem.setSecondaryIcon(new CachedImage(this.talnolorContext, "haf_buttons", "CARD"));
            offlineItem.setStyle("TA_SHOW_RIGHT");
            // The search button splits into a left part and a right offline part, and the right
            // part triggers offlineSearchAction.
            this.searchButton.setSubItems(new ListItem[]{offlineItem}, new Command[]{this.offlineSearchAction}, false, this);
            this.searchButton.setStyle("TA_SHOW_LEFT");
            this.addMenuItem(this.updateAction);
            // The offline search is also offered in the menu, but only when realtime-always is
            // set.
            if (SettingsScreen.isRealtimeAlways(this.talnolorContext)) {
               this.addMenuItem(this.offlineSearchAction);
            }
         } else {
            this.currentState = STATE_OFFLINE;
            this.searchButton.setStyle("TA_SHOW");
            this.removeMenuItem(this.offlineSearchAction);
            this.removeMenuItem(this.updateAction);
         }
      } else {
         this.currentState = STATE_EMPTY;
         this.removeMenuItem(this.updateAction);
         this.removeMenuItem(this.offlineSearchAction);
      }

      if (this.dateField.isDeparture()) {
         this.departureArrivalButton.setColors(this.dateStatesOn);
         this.departureArrivalButton.onColorsChanged(this.dateStatesOn);
      } else {
         this.departureArrivalButton.setColors(this.dateStatesOff);
         this.departureArrivalButton.onColorsChanged(this.dateStatesOff);
      }

      // Runs before the options summary is built, so the product panel shows the current
      // selection.
      this.productPanel.updateProductSelection();
      if (this.talnolorContext.getController().separateOptionsView()) {
         // An empty description hides the options row and removes its delete icon and reset
         // long-click. Any text shows all three.
         String optionsText = request.describe(this.talnolorContext, true);
         boolean hasOptions = optionsText.length() > 0;
         this.optionButton.setTitle(optionsText);
         this.optionButton.setVisible(hasOptions);
         this.optionButton.setSecondaryIcon(hasOptions ? new CachedImage(this.talnolorContext, "haf_buttons", "DELETE") : null);
         this.optionButton.setLongClickAction(hasOptions ? this.resetProductsAction : null);
      }

      // Redraws only after every item has been updated.
      this.invalidateView();
   }

   /**
    * Falls back to a new Location2 built from the raw typed text when StopCache does not know it,
    * marked selected and typed 1 (the same type the station field filters on).
    */
   public ConnectionRequest buildRequest() {
      Location2 station = StopCache.getStation(this.talnolorContext, (String)this.locationField.getValue());
      if (station == null) {
         station = new Location2((String)this.locationField.getValue());
         station.setSelected(true);
         station.setType(1);
      }

      // The draft request, with an empty second argument, exists only so that its describe() text,
      // taken after products are applied, can become the second argument of the real request.
      ConnectionRequest draftRequest = new ConnectionRequest(station, "", (TalnolorDateTime)this.dateField.getTag());
      draftRequest.setDeparture(this.dateField.isDeparture());
      this.productPanel.saveToRequest(draftRequest);
      ConnectionRequest request = new ConnectionRequest(station, draftRequest.describe(this.talnolorContext), (TalnolorDateTime)this.dateField.getTag());
      request.setDeparture(this.dateField.isDeparture());
      // Products have to be saved again because the returned request is a new object.
      this.productPanel.saveToRequest(request);
      return request;
   }

   /**
    * Branch order matters: back first, then submit (or okCommand on collapsibleSection) refresh,
    * then specific commands, then okCommand matched by current tab. Anything left over goes to the
    * product panel.
    */
   @Override
   public void onCommand(Command command, TalnolorFragment source) {
      ListItem currentTab = this.getCurrentTab();
      if (command.equals(this.backCommand)) {
         this.talnolorContext.getTalnolorApp().navigateInCurrentStack(this.listener, this, 9);
      } else if (command != this.submitCommand && (command != this.okCommand || currentTab != this.collapsibleSection)) {
         if (command == this.resetProductsAction) {
            // Loading an empty request clears the product selection, and refresh() then hides the
            // options row.
            ConnectionRequest emptyRequest = new ConnectionRequest(new Location2(), new Location2(), new TalnolorDateTime());
            this.productPanel.loadFromRequest(emptyRequest);
            this.refresh();
         } else if (command == this.expandAction) {
            this.collapsibleSection.setEnabledState(false);
            this.dateField.setSecondaryIcon(new CachedImage(this.talnolorContext, "haf_buttons", this.collapsibleSection.isExpanded() ? "COLLAPSE" : "EXPAND"));
            this.refresh();
         } else if (command == this.homeAction) {
            Location2 homeQuery = new Location2();
            homeQuery.setType(98);
            Location2 home = AppHelper.resolveLocationWithDefault(this.talnolorContext, homeQuery, this, this, 0);
            if (home != null) {
               this.onStationSelected(home, 0);
            }
         } else if (command == this.emptyCommand) {
            this.refresh();
         } else if (command == this.okCommand && currentTab == this.optionButton || command == this.optionAction) {
            // With AppHelper.busy the panel is shown directly with a title, otherwise it is pushed
            // onto the current stack.
            if (AppHelper.busy) {
               this.productPanel.setTitle(Texts.getText("CMD_OPTION"));
               this.talnolorContext.getTalnolorApp().showFragment(this.productPanel);
            } else {
               this.talnolorContext.getTalnolorApp().navigateInCurrentStack(this.productPanel, this, 7);
            }
         } else if (command.equals(this.okCommand) && currentTab == this.searchButton) {
            if (this.currentState == STATE_EMPTY) {
               // The dialog's command navigates back to this screen with mode 7, so the user can
               // complete the input.
               MessageDialog incompleteDialog = new MessageDialog(this.talnolorContext, Texts.getText("ANAB_TITLE"), Texts.getText("ANAB_UNVOLLST"), new NavigateCommand(this.talnolorContext, this, (TalnolorFragment)null, 7), 0);
               this.talnolorContext.getTalnolorApp().showFragment(incompleteDialog);
            } else {
               ProgressHelper.sendWebBug(this.talnolorContext, 2);
               // Builds a fresh request instead of reusing the one from refresh(), so edits made
               // since then are included.
               ConnectionRequestTask.startSearchWithDefaults(this.talnolorContext, this.buildRequest(), this);
            }
         } else if (command.equals(this.okCommand) && currentTab == this.nowButton) {
            // Also moves the selection to the search button, through setDateFilter().
            this.setDateFilter(new TalnolorDateTime());
         } else if (command.equals(this.okCommand) && currentTab == this.othersButton) {
            this.talnolorContext.getTalnolorApp().openStackLater(this.talnolorContext.getTalnolorApp().getMainStackName());
         } else if (command.equals(this.okCommand) && currentTab == this.favoritesButton) {
            FavoritesScreen favorites = new FavoritesScreen(this.talnolorContext, 2, 2, (TalnolorFragment)null);
            this.talnolorContext.getTalnolorApp().navigateTo(favorites, (TalnolorFragment)null, "favorites", 12);
         } else if (command.equals(this.okCommand) && currentTab == this.departureArrivalButton) {
            // Toggles direction and refreshes so the departure/arrival colours and the request
            // match the new mode.
            this.dateField.setDeparture(!this.dateField.isDeparture());
            this.refresh();
         } else if (command == this.nowAction) {
            this.setDateFilter(new TalnolorDateTime());
         } else if (command == this.offlineSearchAction) {
            // Marks the request offline, pushes this screen, then starts the search.
            ConnectionRequest offlineRequest = this.buildRequest();
            offlineRequest.setOffline(true);
            this.talnolorContext.getTalnolorApp().pushFragment(this, null, null, 12);
            ConnectionRequestTask.startSearchWithDefaults(this.talnolorContext, offlineRequest, this);
         } else if (command.equals(this.updateAction)) {
            ConnectionRequest updateRequest = this.buildRequest();
            // Drops stored relations for this start and direction, with no time limit, before
            // pushing this screen and starting a new search.
            RelationList.deleteMatching(this.talnolorContext, updateRequest.getStart(), updateRequest.getDirection(), (TalnolorDateTime)null);
            ProgressHelper.sendWebBug(this.talnolorContext, 2);
            this.talnolorContext.getTalnolorApp().pushFragment(this, null, null, 12);
            ConnectionRequestTask.startSearchWithDefaults(this.talnolorContext, this.buildRequest(), this);
         } else {
            this.productPanel.onCommand(command, source);
         }
      } else {
         // Submitting from any tab except the date field resets the time to now, so a new station
         // input starts from the current time.
         if (command == this.submitCommand && currentTab != this.dateField) {
            this.resetDateFilter();
         }

         this.refresh();
      }

   }

   /**
    * Updates the map marker without zooming, then refreshes so the button state matches any
    * changes made while hidden.
    */
   @Override
   public void onShowContent() {
      super.onShowContent();
      this.updateMapStart(false);
      this.refresh();
   }

   /**
    * Mode 0 hands the location to an ItemSelectionTask, which calls back with this screen as
    * listener; modes 1 and 2 set the station directly; any other mode belongs to the product
    * panel.
    */
   @Override
   public void onStationSelected(Location2 location, int mode) {
      if (mode == 0) {
         this.talnolorContext.getTalnolorApp().navigateInCurrentStack(new ItemSelectionTask(this.talnolorContext, location, this, 1, this, 2, ""), this, 7);
      } else if (mode == 1) {
         // A null location in mode 1 keeps the current station but still moves on and navigates.
         if (location != null) {
            this.resetDateFilter();
            this.locationField.setTag(location);
         }

         // With AppHelper.busy the focus goes to the date field next, otherwise straight to the
         // search button.
         if (AppHelper.busy) {
            this.selectTabItem(this.dateField);
         } else {
            this.selectTabItem(this.searchButton);
         }

         this.updateMapStart(true);
         this.talnolorContext.getTalnolorApp().navigateTo(this, (TalnolorFragment)null, "departure", 12);
      } else if (mode == 2) {
         // Mode 2 only replaces the station and moves the marker: no date reset, no focus change
         // and no navigation.
         this.locationField.setTag(location);
         this.updateMapStart(true);
      } else {
         this.productPanel.onStationSelected(location, mode);
      }

   }

   /**
    * Both stores the time and moves the focus to search, ready for the next okCommand.
    */
   public void setDateFilter(TalnolorDateTime dateFilter) {
      this.dateFilter = dateFilter;
      this.dateField.setTag(this.dateFilter);
      this.selectTabItem(this.searchButton);
   }

   /**
    * Copies a saved request into the form. The time is only replaced when the request has one, so
    * otherwise the current date field value stays.
    */
   public void applyRequest(ConnectionRequest request) {
      this.locationField.setTag(request.getStart());
      this.productPanel.loadFromRequest(request);
      this.dateField.setDeparture(request.isDeparture());
      if (request.getRequestTime() != null) {
         this.dateField.setTag(request.getRequestTime());
      }

      this.selectTabItem(this.searchButton);
   }

   /**
    * The station field is reconfigured only on the first call or when orientation or hard-keyboard
    * state changes. The superclass is called last, after the comparison has read
    * this.configuration.
    */
   @Override
   public void onConfigurationChanged(Configuration configuration) {
      if (this.configuration == null || this.configuration.orientation != configuration.orientation || this.configuration.hardKeyboardHidden != configuration.hardKeyboardHidden) {
         this.locationField.applyConfiguration(configuration.orientation, configuration.hardKeyboardHidden);
      }

      this.productPanel.onConfigurationChanged(configuration);
      super.onConfigurationChanged(configuration);
   }

   // Shows the selected station on the map in tablet mode
   private void updateMapStart(boolean zoomToStation) {
      // Does nothing unless AppHelper.busy is set. Pending points are always cleared first, so an
      // old marker disappears even when the new start has no position.
      if (AppHelper.busy) {
         ConnectionRequest request = this.buildRequest();
         this.talnolorContext.getTalnolorApp().getMapFragment().removePendingPoints();
         // An origin of (0, 0) counts as no position, so no start marker is drawn for it.
         if (request.getStart() != null && (request.getStart().getOriginX() != 0 || request.getStart().getOriginY() != 0)) {
            this.talnolorContext.getTalnolorApp().getMapFragment().applyImage(request.getStart(), new CachedImage(this.talnolorContext, "haf_location_start"), true);
            // Only a fresh station choice (zoomToStation true) moves the map onto the station;
            // onShowContent() passes false.
            if (zoomToStation) {
               this.talnolorContext.getTalnolorApp().getMapFragment().addAll(new Location2[]{request.getStart()});
            }
         }
      }

   }
}
