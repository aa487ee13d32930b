/*
 * Shows an information screen for one location as a styled list of actions and carries out the
 * action picked. The actions cover the map, departures, a site plan, nearby places, start or
 * destination of a connection search, favorites, navigation and AR. The static show methods all
 * lead to openLocationScreen, which opens this screen or, while AppHelper.busy is set, a
 * StationFlyout on the map fragment; the constructor then builds the list from the location type,
 * server features and config. onCommand maps the selected item to a numeric target and usually
 * hands it to openLocationTarget, which resolves the location and calls
 * onStationSelected(location, target) on the given listener to do the work. The fields location,
 * stationId, timetable, boardIndex and journeyType are shared by these steps, and run uses them to
 * build a tile map view of the site plan; GPS tracking is requested for type-98 locations and
 * stopped in onHideContent.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.DirectionArrowPanel;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.JourneyListModel;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.StationFlyout;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TableRowLayout;
import de.talnolor.framework.Texts;
import de.talnolor.tiles.data.source.TileSource;
import de.talnolor.tiles.views.TileMapPanel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The screen is its own menu listener, page listener, station-select listener and Runnable. run is
 * called directly from onCommand when no timetable is set; with a timetable, a WaitDialog is built
 * with this screen passed to it, and run later reads that dialog's connection.
 */
public class LocationInfoScreen extends TabbedScreen implements ActionListener, PageListener, StationSelectListener, Runnable
{
   public static TalnolorFragment currentCallback;
   /**
    * onStationSelected compares a location with this by reference, not by value, to decide whether
    * the nearby screens get group flags or details turned on.
    */
   public static Location2 currentLocation;

   /**
    * Assigned only in the site-plan branch of onCommand when a timetable is present. run
    * dereferences it only on its footpath path, which also requires a timetable, so the direct
    * run() call made without a timetable never reaches it.
    */
   private WaitDialog footpathTask;
   /**
    * Cleared when the screen adopts a different location. While it is false, onShowContent sends
    * updateCmd for type-1 locations.
    */
   private boolean refreshed;
   private ListItem extraItem = null;
   /**
    * Stays null unless the screen was opened with request text and a timetable for a type-1
    * location, and one of the two connection conditions in the constructor held.
    */
   private ListItem connectionsItem = null;
   /**
    * Text table loaded lazily by updateCurrentLayout and passed on to MapChoiceScreen. It stays
    * null if loading fails, so the next call tries again.
    */
   private Hashtable planTable = null;

   /**
    * Target and request codes that travel through openLocationTarget back into onStationSelected.
    * Some share a value (actionMapTarget and actionNearbyTarget are both 1), and the same numbers
    * also appear as literals there, so only the numeric value decides which branch runs.
    */
   private final int actionMapTarget = 1;
   private final int actionPlanTarget = 2;
   private final int actionNearbyTarget = 1;
   private final int actionOtherTarget = 2;
   private final int actionStartTarget = 3;
   private final int actionEndTarget = 4;
   private final int defaultRequestCode = 7;
   private final int actionConnectionsRequest = 8;
   private final int refreshRequestCode = 9;
   private final int favoriteAddCode = 13;
   private final int favoriteRemoveCode = 14;
   /**
    * These targets are only produced by onCommand and only consumed by onStationSelected. Their
    * values must stay distinct from 1 to 14 so that they pick their own branch.
    */
   private final int connectionsCode = 100;
   private final int connectionsArrivalCode = 101;
   private final int navigationCode = 201;

   private boolean hasRequestText = false;
   /**
    * Attached to the station chooser header. onCommand treats it exactly like OK on that header
    * and opens the location finder.
    */
   private Command refreshCmd = new Command(Texts.getText(""), Command.POS_RIGHT, 4);
   /**
    * Sent by onShowContent and onStationSelected. The matching branch in onCommand does nothing.
    */
   private final Command updateCmd = new Command(Texts.getText(""), Command.POS_LEFT, 7);
   /**
    * Built only when no request text is given; onCommand compares the selected tab against it by
    * identity. The TableRowLayout stored here is accepted as a ListItem.
    */
   private ListItem stationHeader = null;
   private JourneySections timetable = null;
   private TalnolorFragment callback;
   /**
    * Row of timetable that the screen refers to; it is only read while timetable is non-null.
    */
   private int boardIndex;
   /**
    * -1 when the screen was opened without a timetable. The constructor only builds connection
    * links when it is not -1, and run only fetches footpath data when it is -1.
    */
   private int journeyType;
   private ListItem mapItem;
   private ListItem departuresItem;
   private ListItem planItem;
   private ListItem nearbyItem;
   private ListItem ownLocationItem;
   private ListItem startLocationItem;
   private ListItem nearbyMapItem;
   private ListItem arItem;
   /**
    * Added to the list only when the location is not type 98 and has a nonzero origin coordinate.
    */
   private DirectionArrowPanel radarItem;
   /**
    * May be replaced by an offline stored copy in the constructor and by the location passed to
    * onStationSelected.
    */
   private Location2 location;
   private GpsLocationTracker gpsTracker;
   /**
    * Numeric id of the location unless a nonzero area id overrides it. It is used as the key for
    * the online site-plan mapping, as the preselected id in openLocationTarget and in the footpath
    * URL.
    */
   private int stationId;
   private ListItem navigationItem;
   private ListItem addFavoriteItem;
   private ListItem removeFavoriteItem;
   private ListItem groupMemberItem;
   private ListItem groupLastItem;
   private ListItem photoItem;

   /**
    * Uses the current stack name as title and request code 7.
    */
   public static void showLocation(AppContext c, Location2 loc, TalnolorFragment callback)
   {
      showLocationWithTitle(c, loc, callback, c.getTalnolorApp().getCurrentStackName(), 7);
   }

   /**
    * Opens the screen with no request text and area id 0.
    */
   public static void showLocationWithTitle(AppContext c, Location2 loc, TalnolorFragment callback, String title, int requestCode)
   {
      showLocationForRequest(c, loc, null, 0, callback, title, requestCode);
   }

   /**
    * Opens the screen without a timetable, so boardIndex is 0 and journeyType is -1.
    */
   public static void showLocationForRequest(AppContext c, Location2 loc, String reqText, int areaId, TalnolorFragment callback, String title, int requestCode)
   {
      openLocationScreen(c, loc, reqText, areaId, callback, null, 0, -1, title, requestCode);
   }

   /**
    * The title is the current stack name and the request code is 7, as in showLocation.
    */
   public static void showLocationForTimetable(AppContext c, Location2 loc, String reqText, int areaId, TalnolorFragment callback, JourneySections timetable, int boardIndex, int journeyType)
   {
      openLocationScreen(c, loc, reqText, areaId, callback, timetable, boardIndex, journeyType, c.getTalnolorApp().getCurrentStackName(), 7);
   }

   /**
    * While AppHelper.busy is set, only a StationFlyout for loc is pushed to the map fragment.
    * reqText, areaId, timetable, title and requestCode are not used on that path.
    */
   public static void openLocationScreen(AppContext c, Location2 loc, String reqText, int areaId, TalnolorFragment callback, JourneySections timetable, int boardIndex, int journeyType, String title, int requestCode)
   {
      if (AppHelper.busy)
      {
         TalnolorFragment flyout = new StationFlyout(c, loc, null, callback);
         c.getTalnolorApp().getMapFragment().updateOnUi((StationFlyout) flyout);
      }
      else
      {
         // Otherwise the full screen is built and navigated to with the caller's title and request
         // code, and the callback is passed along.
         LocationInfoScreen screen = new LocationInfoScreen(c, loc, reqText, areaId, callback, timetable, boardIndex, journeyType);
         c.getTalnolorApp().navigateTo(screen, callback, title, requestCode);
      }
   }

   /**
    * Builds the screen without navigating; the caller decides where to show it.
    */
   public static LocationInfoScreen createLocationScreen(AppContext c, Location2 loc, TalnolorFragment callback)
   {
      return new LocationInfoScreen(c, loc, callback);
   }

   private LocationInfoScreen(AppContext c, Location2 here, TalnolorFragment callback)
   {
      // No request text and area id 0, so stationId comes from the location itself.
      this(c, here, null, 0, callback);
   }

   private LocationInfoScreen(AppContext c, Location2 here, String reqText, int areaId, TalnolorFragment callback)
   {
      // No timetable; journeyType -1 marks that, and run and the connection-link check rely on it.
      this(c, here, reqText, areaId, callback, null, 0, -1);
   }

   /**
    * Creates every item, may swap in an offline copy of the location, and decides whether the
    * radar is shown. It then builds a header (a request-text info box or a station chooser),
    * appends action rows according to location type, server features and config, styles the rows,
    * and shows them as tabs.
    */
   private LocationInfoScreen(AppContext c, Location2 here, String reqText, int areaId, TalnolorFragment returnCallback, JourneySections timetable, int boardIndex, int journeyType)
   {
      // talnolorContext, used from here on, is inherited from the superclass.
      super(c);

      this.callback = returnCallback;
      this.timetable = timetable;
      this.boardIndex = boardIndex;
      this.journeyType = journeyType;
      addMenuItem(okCommand);
      addMenuItem(backCommand);
      setMenuListener(this);

      // ownLocationItem, startLocationItem and departuresItem made here are replaced a few lines
      // below by versions that carry icons and the location name.
      mapItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "MAP"), Texts.getText("LINFO_MAP"), Texts.getText("LINFO_MAP_HELP"));
      departuresItem = new ListItem(talnolorContext, Texts.getText("ANAB_TITLE"), Texts.getText("ANAB_LOC_HELP"));
      planItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "LAG"), Texts.getText("LINFO_PLAN"), Texts.getText("LINFO_PLAN_HELP"));
      nearbyItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "POI"), Texts.getText("GPS_NEAR"), Texts.getText("GPS_NEAR_HELP"));
      ownLocationItem = new ListItem(talnolorContext, Texts.getText("LINFO_START"), Texts.getText("LINFO_SE_HELP"));
      startLocationItem = new ListItem(talnolorContext, Texts.getText("LINFO_END"), Texts.getText("LINFO_SE_HELP"));
      nearbyMapItem = new ListItem(talnolorContext, Texts.getText("GPS_MAP_NEAR"), Texts.getText("GPS_MAP_NEAR_HELP"));
      arItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "AR"), Texts.getText("AR"), Texts.getText("AR_HELP"));
      radarItem = new DirectionArrowPanel(talnolorContext, null, Texts.getText("GPS_RADAR"), true, 255);

      location = here;
      gpsTracker = GpsLocationTracker.getInstance(talnolorContext);

      // Example: a location with numeric id 4711 and areaId 0 keeps 4711; the same location with
      // areaId 815 uses 815.
      stationId = location.getNumericId();
      if (areaId != 0)
      {
         stationId = areaId;
      }

      // Collects the body rows in display order. The styling loop and the final array keep this
      // order.
      Vector subItems = new Vector();
      ListItem[] headerItems;
      boolean useCapture = false;

      // Type-98 locations get a generic help text. All others read FROM followed by the location
      // name.
      if (location.getType() == 98)
      {
         ownLocationItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "START"), Texts.getText("TO_CR"), Texts.getText("GPS_VONPOS"));
      }
      else
      {
         ownLocationItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "START"), Texts.getText("TO_CR"), Texts.getText("FROM") + " " + location.getName());
      }
      startLocationItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "ZIEL"), Texts.getText("TO_CR"), Texts.getText("TO") + " "
            + location.getName());
      // The departures subtitle names the location only for type-1 locations.
      departuresItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "ANAB"), Texts.getText("ANAB_TITLE1"),
            location.getType() == 1 ? Texts.getText("FOR") + " " + location.getName() : Texts.getText("ANAB_HELP"));
      navigationItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "EXT_NAV"), Texts.getText("LINFO_NAVIGATION"),
            Texts.getFormattedText("LINFO_NAVIGATION_HELP", new String[] { location.getName() }));
      addFavoriteItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"), Texts.getText("ADD_LOC_FAVORITE"), Texts.getText("FOR") + " "
            + location.getName());
      removeFavoriteItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "FAV"), Texts.getText("REMOVE_LOC_FAVORITE"), Texts.getText("FOR") + " "
            + location.getName());

      // The offline lookup is keyed by areaId, not stationId, together with the name. A hit
      // replaces location, is marked active and is stored in StopCache; the parameter here still
      // holds the original location.
      if (talnolorContext.getController().isOfflineDataAvailable())
      {
         Location2 fullLoc = OfflinePlans.getStoredLocation(areaId, location.getName());
         if (fullLoc != null)
         {
            location = fullLoc;
            location.setActive(true);

            StopCache.saveStation(talnolorContext, location);
         }
      }

      // Example: origin (0, 0) leaves the radar out, while (0, 5) is enough to show it. Type 98
      // never shows it.
      if (location.getType() != 98 && ((location.getOriginX() != 0) || (location.getOriginY() != 0)))
      {
         useCapture = true;
      }

      if (useCapture)
      {
         // The radar follows this location, shows the distance and cannot be selected, so
         // onCommand never acts on it.
         radarItem.setLocationSource(location);
         radarItem.setDistanceVisible(true);
         radarItem.setSelection("no select");
         radarItem.setSelectable(false);
         radarItem.setStyle("TA_RADAR");
      }

      // The group and photo rows are created hidden. The styling loop below only restyles visible
      // rows whose style is still default, so these keep their own styles.
      groupMemberItem = new ListItem(talnolorContext, null);
      groupMemberItem.setStyle("TA_GROUP_MEMBER");
      groupMemberItem.setSelection("no select");
      groupMemberItem.setVisible(false);

      groupLastItem = new ListItem(talnolorContext, null, new String[] { "" }, new String[] { "R" });
      groupLastItem.setStyle("TA_GROUP_LAST");
      groupLastItem.setSelection("no select");
      groupLastItem.setVisible(false);

      photoItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "PHOTO"), Texts.getText("PHOTO_ITEM"));
      photoItem.setVisible(false);

      // With request text, the header is an info box that shows the location name over the parsed
      // link rows.
      if (reqText != null)
      {
         hasRequestText = true;
         headerItems = new ListItem[] { new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("REQ_LOCAL")) };
         headerItems[0].setExpandText(true);
         headerItems[0].setDescriptions(new String[] { "B" });

         // parseLinks returns a Vector of ListItems; each one is cast and restyled as a
         // second-level info row.
         Vector reqTextItems = MessageDialog.parseLinks(talnolorContext, reqText);
         ListItem[] extraItems = new ListItem[reqTextItems.size()];
         for (int ix = 0; ix < reqTextItems.size(); ix++)
         {
            extraItems[ix] = (ListItem)reqTextItems.elementAt(ix);
            extraItems[ix].setStyle("TA_INFOBOX_SECOND");
         }

         // Its selection is "info", so onCommand treats OK on this box like the back command.
         TableRowLayout locationHeader = new TableRowLayout(talnolorContext, new ListItem[] { new ListItem(talnolorContext, null, new String[] { location.getName() },
               new String[] { "BL" }) }, extraItems, backCommand, this);
         locationHeader.setStyle("TA_INFOBOX");
         locationHeader.setSelection("info");

         subItems.addElement(locationHeader);

         ListItem separator = new ListItem(talnolorContext, "");
         separator.setSelection("no select");
         separator.setStyle("TA_SEPARATOR");

         subItems.addElement(separator);

         if (useCapture)
         {
            subItems.addElement(radarItem);
         }

         // Connection rows only apply to type-1 locations opened from a timetable.
         if (timetable != null && location.getType() == 1)
         {
            // This local location shadows the field and holds the row's time label; the field is
            // reached as this.location.
            String location = timetable.getTimeLabel(boardIndex);
            String timeLabel = timetable.getArrival(boardIndex);

            // Connection links need a real journeyType, a row whose type2 is 2 and a configured
            // URL_TID_SERVER key. Otherwise direct connections are offered when the location name
            // equals the time label, and then the subtitle shows the row's arrival.
            if (this.journeyType != -1 && timetable.getType2(this.boardIndex) == 2
                     && talnolorContext.getController().hasKey("URL_TID_SERVER"))
            {
               connectionsItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "ANAB"), Texts.getText("CON_LINKS"), Texts.getText("FOR") + " "
                     + timetable.getCompactName(boardIndex));
            }
            else if (this.location.getName().equals(location))
            {
               connectionsItem = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "DIRECT_CON"), Texts.getText("DIRECT_CONNECTIONS"), Texts.getText("TO") + " "
                     + timeLabel);
            }

            // Even when it is built, the row is only shown if the config value is exactly "1".
            if (connectionsItem != null
                  && "1".equals(talnolorContext.getController().getConfig("LOCATIONINFO_SHOW_CONNECTING_JOURNEYS")))
            {
               subItems.addElement(connectionsItem);
            }
         }
      }
      else
      {
         headerItems = new ListItem[] { new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("REQ_LOCAL")) };
         headerItems[0].setExpandText(true);
         headerItems[0].setDescriptions(new String[] { "B" });

         // The chooser shows the name of the original location here, not of an offline
         // replacement, and carries refreshCmd.
         stationHeader = new TableRowLayout(talnolorContext, new ListItem[] {
               new ListItem(talnolorContext, null, new String[] { Texts.getText("SL_CHOOSESTATION") }, new String[] { "BL" }),
               new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "LISTE"), "") },
               new ListItem[] { new ListItem(talnolorContext, null, new String[] { here.getName() }, new String[] { " L" }) }, refreshCmd, this);
         stationHeader.setStyle("TA_INFOBOX");
         subItems.addElement(stationHeader);

         // The radar takes the place of the separator when it is shown.
         if (useCapture)
         {
            subItems.addElement(radarItem);
         }
         else
         {
            ListItem separator = new ListItem(talnolorContext, "");
            separator.setSelection("no select");
            separator.setStyle("TA_SEPARATOR");

            subItems.addElement(separator);
         }
      }

      // Nearby places need a POI server, or offline mode together with offline data.
      if (talnolorContext.getController().hasPoiServer() || ((SettingsScreen.isOfflineMode(talnolorContext) && talnolorContext.getController().isOfflineDataAvailable())))
      {
         subItems.addElement(nearbyItem);
      }
      subItems.addElement(mapItem);
      if (location.getType() == 98)
      {
      }
      subItems.addElement(ownLocationItem);
      // Type-98 locations can only serve as a start.
      if (location.getType() != 98)
      {
         subItems.addElement(startLocationItem);
      }
      // Departures are offered for type-1 locations when any one of the listed servers, or offline
      // data, is available.
      if (location.getType() == 1
            && (talnolorContext.getController().hasAbfahrtstafelServer() || talnolorContext.getController().isHciEnabled() || talnolorContext.getController().hasEzServer()
                  || talnolorContext.getController().hasFwServer() || talnolorContext.getController().isOfflineDataAvailable()))
      {
         subItems.addElement(departuresItem);
      }
      // The online mapping is tried with stationId, the local plan check with the original
      // location.
      if (OnlineLageplanCache.getInstance(talnolorContext).hasMapping(stationId))
      {
         subItems.addElement(planItem);
      }
      else if (BasePage.isPlanAvailable(talnolorContext, here))
      {
         subItems.addElement(planItem);
      }
      // Asking for null after the probe above resets whatever state the probe for this location
      // left behind.
      BasePage.isPlanAvailable(talnolorContext, (Location2) null);

      // Both favorite rows are added; updateFavoriteItems later keeps exactly one of them visible.
      if (location.getType() != 98)
      {
         subItems.addElement(removeFavoriteItem);
         subItems.addElement(addFavoriteItem);
      }
      if (location.getType() == 1)
      {
         subItems.addElement(groupMemberItem);
         subItems.addElement(groupLastItem);
         subItems.addElement(photoItem);
      }
      // Type-98 locations get the AR row in place of navigation, and only when the config value is
      // "1".
      if (location.getType() != 98)
      {
         subItems.addElement(navigationItem);
      }
      else
      {
         if ("1".equals(talnolorContext.getController().getConfig("LOCATIONINFO_SHOW_AR")))
         {
            subItems.addElement(arItem);
         }
      }

      // first visible default item gets the top style, the others the member style
      int lastSelectable = 0;
      boolean foundFirst = false;
      // Example: rows [header, radar, nearby, map, start] give nearby TA_LIST_TOP, then map and
      // start TA_LIST_MEMBER, and lastSelectable ends at 4. The header and radar already have
      // their own styles, so they are skipped.
      for (int ix = 0; ix < subItems.size(); ix++)
      {
         ListItem item = (ListItem)subItems.elementAt(ix);
         if ((item.getStyle().equals("default")) && (item.isVisible()) && (!foundFirst))
         {
            item.setStyle("TA_LIST_TOP");
            foundFirst = true;
         }
         else if ((item.getStyle().equals("default")) && (item.isVisible()))
         {
            item.setStyle("TA_LIST_MEMBER");
            lastSelectable = ix;
         }
      }

      // A list of a single row gets the button style. Otherwise the last member row found above is
      // restyled as the last row.
      if (subItems.size() == 1)
      {
         ((ListItem)subItems.elementAt(lastSelectable)).setStyle("TA_LIST_BUTTON");
      }
      else
      {
         ((ListItem)subItems.elementAt(lastSelectable)).setStyle("TA_LIST_LAST");
      }

      // The rows are copied in order into the array shown as tabs; the header items are set
      // separately.
      ListItem[] body = new ListItem[subItems.size()];
      subItems.copyInto(body);
      showTabs(body);
      setHeaderTabs(headerItems);
   }

   /**
    * Shows either the add row or the remove row, according to the current favorites. It is skipped
    * for type 98, where neither row was added.
    */
   private void updateFavoriteItems()
   {
      if (location.getType() != 98 && removeFavoriteItem != null && addFavoriteItem != null)
      {
         boolean favo = FavoritesScreen.isFavoriteStation(talnolorContext, location);
         removeFavoriteItem.setVisible(favo);
         addFavoriteItem.setVisible(!favo);
      }
   }

   /**
    * Back, or OK on the info box, sets reqWhere to leave the screen. OK on the station header, or
    * refreshCmd, opens the location finder. OK on any other row that is not hidden is dispatched
    * by comparing the selected tab with each item field.
    */
   @Override
   public void onCommand(Command cmd, TalnolorFragment source)
   {
      ListItem selItem = getCurrentTab();
      boolean reqWhere = false;
      if (cmd == backCommand
            || (cmd == okCommand && selItem.getSelection() != null && selItem.getSelection().equals("info")))
      {
         reqWhere = true;
      }
      else if ((cmd == okCommand && selItem == stationHeader) || cmd == refreshCmd)
      {
         // The finder reports back to this screen. If it uses the 7 given here as the target,
         // onStationSelected answers by opening a new LocationInfoScreen.
         LocationFinderScreen locationFinder = new LocationFinderScreen(talnolorContext, this, this, 7, location);
         talnolorContext.getTalnolorApp().navigateInCurrentStack(locationFinder, this, 7);
      }
      else
         if (cmd == okCommand)
         {
            if (!MessageDialog.isHidden(selItem))
            {
               // For a type-98 location without GIS, the location is first resolved with target 9,
               // which opens an item selection that feeds slot 3 of a new ConnectionRequestScreen.
               // Otherwise the location goes to slot 3 directly.
               if (selItem == ownLocationItem)
               {
                  ProgressHelper.sendWebBug(talnolorContext, 7);
                  if (location != null && (location.getType() == 98) 
                     && (!talnolorContext.getController().gisAvailable()))
                  {
                     openLocationTarget(talnolorContext, location, 9, this, stationId, this);
                  }
                  else
                  {
                     // A station is cached only if it has serialized data and both origin
                     // coordinates are nonzero.
                     if (location.getSerialized() != null && location.getOriginX() != 0 && location.getOriginY() != 0)
                     {
                        StopCache.saveStation(talnolorContext, location);
                     }

                     new ConnectionRequestScreen(talnolorContext).onStationSelected(location, 3);
                  }
               }
               else
                  if (selItem == startLocationItem)
                  {
                     ProgressHelper.sendWebBug(talnolorContext, 7);
                     if (location.getSerialized() != null && location.getOriginX() != 0 && location.getOriginY() != 0)
                     {
                        StopCache.saveStation(talnolorContext, location);
                     }

                     ConnectionRequestScreen conForm = new ConnectionRequestScreen(talnolorContext);

                     if (talnolorContext.getController().gisAvailable())
                     {
                        Location2 loc = new Location2();
                        loc.setType(98);
                        conForm.onStationSelected(loc, 1);
                     }
                     conForm.onStationSelected(location, 4);
                  }
                  else
                     if (selItem == photoItem)
                     {
                        talnolorContext.getTalnolorApp().navigateTo(
                              new FeedbackDialog(talnolorContext, this, location), this, null, 7);
                     }
                     else
                        if (selItem == nearbyItem)
                        {
                           ProgressHelper.sendWebBug(talnolorContext, 7);
                           openLocationTarget(talnolorContext, location, actionNearbyTarget, this, stationId, this);
                        }
                        else
                           if (selItem == nearbyMapItem)
                           {
                              ProgressHelper.sendWebBug(talnolorContext, 7);
                              openLocationTarget(talnolorContext, location, 2, this, stationId, this);
                           }
                           else
                              if (selItem == mapItem)
                              {
                                 ProgressHelper.sendWebBug(talnolorContext, 7);
                                 openLocationTarget(talnolorContext, location, 3, this, stationId, this);
                              }
                              else
                                 if (selItem == departuresItem)
                                 {
                                    ProgressHelper.sendWebBug(talnolorContext, 7);
                                    if (location.getType() == 1)
                                    {
                                       openLocationTarget(talnolorContext, location, actionEndTarget, this, stationId, this);
                                    }
                                    else
                                    {
                                       onStationSelected(location, actionEndTarget);
                                    }
                                 }
                                 else
                                    if (selItem == planItem)
                                    {
                                       ProgressHelper.sendWebBug(talnolorContext, 7);
                                       if (OnlineLageplanCache.getInstance(talnolorContext).hasMapping(stationId))
                                       {
                                          if (timetable == null)
                                          {
                                             run();
                                          }
                                          else
                                          {
                                             // With a timetable, run is not called here. A
                                             // WaitDialog is dispatched, and run later fetches
                                             // footpath data through that dialog's connection.
                                             this.footpathTask = new WaitDialog(talnolorContext, Texts.getText("FOOTP_LOAD"), this, this, 0);

                                             talnolorContext.getTalnolorApp().dispatchAction(this.footpathTask);
                                          }
                                       }
                                       else if (!updateCurrentLayout())
                                       {
                                          // The plan page is shown only if loadPlan succeeds;
                                          // otherwise a hint dialog says that no plan is
                                          // available.
                                          BasePage pg = BasePage.create(talnolorContext, this);
                                          pg.addAll(location);
                                          if (pg.loadPlan())
                                          {
                                             talnolorContext.getTalnolorApp().navigateInCurrentStack(pg.getPlan(), this, 7);
                                          }
                                          else
                                          {
                                             talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CAP_HINT"), Texts.getText("LAGEPLAN_NOT_AVAIL"), this, 0));
                                          }
                                       }
                                       else
                                       {
                                          // planTable was filled by the updateCurrentLayout call
                                          // in the condition above, so MapChoiceScreen receives it
                                          // loaded.
                                          MapChoiceScreen mapChoice = new MapChoiceScreen(talnolorContext, location, this.planTable, this);
                                          talnolorContext.getTalnolorApp().navigateInCurrentStack(mapChoice, this, 7);
                                       }
                                    }
                                    else
                                       if (selItem == connectionsItem)
                                       {
                                          ProgressHelper.sendWebBug(talnolorContext, 7);
                                          // This matches the constructor's choice: when the time
                                          // label equals the location name, the row was built as
                                          // direct connections and leads to target 100; otherwise
                                          // it leads to the train-arrival search, target 101.
                                          if (timetable.getTimeLabel(boardIndex).equals(location.getName()))
                                          {
                                             openLocationTarget(talnolorContext, location, connectionsCode, this, stationId, this);
                                          }
                                          else
                                          {
                                             openLocationTarget(talnolorContext, location, connectionsArrivalCode, this, stationId, this);
                                          }
                                       }
                                       else
                                          if (selItem == navigationItem)
                                          {
                                             openLocationTarget(talnolorContext, location, navigationCode, this, stationId, this);
                                          }
                                          else
                                             if (selItem == radarItem)
                                             {
                                             }
                                             else
                                                if (selItem == addFavoriteItem)
                                                {
                                                   openLocationTarget(talnolorContext, location, favoriteAddCode, this, stationId, this);
                                                }
                                                else
                                                   if (selItem == removeFavoriteItem)
                                                   {
                                                      openLocationTarget(talnolorContext, location, favoriteRemoveCode, this, stationId, this);
                                                   }
                                                   else
                                                      if (selItem == arItem)
                                                      {
                                                         AppHelper.startArActivity(talnolorContext, location);
                                                      }
                                                      else
                                                      {
                                                         // Any other row returns to the callback with code 9.
                                                         talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, this, 9);
                                                      }
               }
            }
            else if (cmd == updateCmd)
            {
            }

         if (reqWhere)
         {
            // The screen returns to the callback when there is one, when the location is type 98,
            // or when AppHelper.busy is set and this screen is first in the stack. Otherwise it is
            // replaced by a new type-98 location screen that has no callback.
            TalnolorFragment doReplaceMapItem = talnolorContext.getTalnolorApp().getFirstStackFragment();
            if (callback != null || location.getType() == 98 || (AppHelper.busy && this == doReplaceMapItem))
            {
               talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, callback, 9);
            }
            else
            {
               Location2 curloc = new Location2();
               curloc.setType(98);
               LocationInfoScreen lis = new LocationInfoScreen(talnolorContext, curloc, null);
               talnolorContext.getTalnolorApp().navigateInCurrentStack(lis, null, 9);
            }
         }
      }

   /**
    * Calls returnCallback.onStationSelected(location, target) once the location has serialized
    * data. It first tries the offline stored copy, then AppHelper.resolveLocationWithDefault; when
    * that returns null it returns without any callback. A location still unserialized while
    * multi-search is on is passed to an ItemSelectionTask, preselected with a nonzero areaId, and
    * no callback happens here.
    */
   public static void openLocationTarget(AppContext c, Location2 loc, int target, StationSelectListener returnCallback, int areaId, TalnolorFragment returnFragment)
   {
      Location2 fullLoc = loc;
      boolean ready = false;
      if (loc.getSerialized() == null)
      {
         if (c.getController().isOfflineDataAvailable())
         {
            // The lookup may set fullLoc to null, but then loc is still unserialized, so
            // resolveLocationWithDefault always reassigns fullLoc before it is used.
            fullLoc = OfflinePlans.getStoredLocation(loc.getNumericId(), loc.getName());
            if (fullLoc != null)
            {
               loc = fullLoc;
            }
         }

         if (loc.getSerialized() == null)
         {
            fullLoc = AppHelper.resolveLocationWithDefault(c, loc, returnFragment, returnCallback, target);
            if (fullLoc == null)
            {
               return;
            }
            if (fullLoc.getSerialized() == null && c.getController().isMultiSearchEnabled())
            {
               ItemSelectionTask ist = new ItemSelectionTask(c, fullLoc, returnCallback, target, returnFragment);
               if (areaId != 0)
               {
                  ist.setPreselectedId(areaId);
               }
               c.getTalnolorApp().navigateInCurrentStack(ist, returnFragment, 7);
            }
            else
            {
               ready = true;
            }
         }
         else
         {
            // Reached when the offline copy already had serialized data; fullLoc holds that copy.
            ready = true;
         }
      }
      else
      {
         ready = true;
      }
      if (ready)
      {
         returnCallback.onStationSelected(fullLoc, target);
      }
   }

   /**
    * Dispatches on the target code. Each target matches at most one branch across the three
    * separate if-chains below, and the adoption of a new location happens before every target
    * other than 7 and 4.
    */
   @Override
   public void onStationSelected(Location2 loc, int target)
   {
      if (loc.getType() == 98)
      {
         // Same request arguments as in onShowContent, so GPS also starts when a type-98 location
         // is picked.
         gpsTracker.requestLocation(90000L, 60000L);
      }
      if (target == 7)
      {
         // Target 7 opens a fresh location screen for loc that keeps this screen's callback.
         talnolorContext.getTalnolorApp().navigateInCurrentStack(new LocationInfoScreen(talnolorContext, loc, callback), this, 9);
      }
      else
         if (target == 4)
         {
            RequestFormScreen board = new RequestFormScreen(talnolorContext, null);
            // A type-1 location fills slot 1 of the departure form. Any other type opens an empty
            // form titled "departure" with request code 12.
            if (loc.getType() == 1)
            {
               board.onStationSelected(loc, 1);
            }
            else
            {
               talnolorContext.getTalnolorApp().navigateTo(board, null, "departure", 12);
            }
         }
         else
         {
            // For a different non-current location the screen adopts the new one and clears
            // refreshed. The updateCmd branch of onCommand is empty, so refreshed stays false
            // and the next onShowContent sends it again.
            if (location.getType() != 98)
            {
               if (location != loc)
               {
                  refreshed = false;
                  location = loc;
                  onCommand(updateCmd, this);
               }
            }
            // With a POI1 key the POI selection screen is used, otherwise an item selection.
            // Either way, group flags or details turn on only when loc is the very currentLocation
            // object.
            if (target == actionNearbyTarget)
            {
               if (talnolorContext.getController().hasKey("POI1"))
               {
                  PoiSelectionScreen poiForm = new PoiSelectionScreen(talnolorContext, this, this, 7, loc);
                  poiForm.setFlagGroups(loc == currentLocation);
                  talnolorContext.getTalnolorApp().navigateInCurrentStack(poiForm, this, 7);
               }
               else
               {
                  ItemSelectionTask ist = new ItemSelectionTask(talnolorContext, loc, this, 7, this, 2, "");
                  ist.setUseDetails(loc == currentLocation);
                  talnolorContext.getTalnolorApp().navigateInCurrentStack(ist, this, 7);
               }
            }
            else
               if (target == 2)
               {
                  if (talnolorContext.getController().hasKey("POI1"))
                  {
                     PoiSelectionScreen poiForm = new PoiSelectionScreen(talnolorContext, this, this, 7, loc);
                     poiForm.updateCurrentLayout();
                     talnolorContext.getTalnolorApp().navigateInCurrentStack(poiForm, this, 7);
                  }
                  else
                  {
                     ItemSelectionTask ist = new ItemSelectionTask(talnolorContext, loc, this, 7, this, 2, "");
                     ist.updateCurrentLayout();
                     talnolorContext.getTalnolorApp().navigateInCurrentStack(ist, this, 7);
                  }
               }
               else
                  if (target == 3)
                  {
                     BasePage pg = BasePage.create(talnolorContext, this);
                     pg.addAll(loc);
                     talnolorContext.getTalnolorApp().navigateInCurrentStack(pg, this, 7);
                  }
                  else
                     if (target == connectionsCode)
                     {
                        // Departure-direction search from loc toward the arrival of the row. Its
                        // destination takes the first two entries of getRange as coordinates, or 0
                        // and 0 when the range is null or shorter than two; for example, a range
                        // of {7000000, 50000000} gives those two values.
                        String title = Texts.getText("AN_AB_ABFAHRTEN") + ": " + Texts.getText("AN_AB_DIRECTION") + " " + timetable.getArrival(boardIndex);
                        ConnectionRequest req = new ConnectionRequest(loc, title, new TalnolorDateTime());

                        int[] coordBox = timetable.getRange(boardIndex);

                        Location2[] destLoc = { new Location2(timetable.getArrival(boardIndex), timetable.getSurcharge(boardIndex), coordBox != null && coordBox.length >= 2 ? coordBox[0] : 0,
                              coordBox != null && coordBox.length >= 2 ? coordBox[1] : 0) };
                        req.setPossibleDestinations(destLoc);
                        req.setSelection(0);
                        ConnectionRequestTask.startSearchWithDefaults(talnolorContext, req, this);
                     }
                     else
                        if (target == connectionsArrivalCode)
                        {
                           // journeyType is passed here as the time value for the reference
                           // arrival. The train's own time below comes from the row's minutes.
                           TalnolorDateTime relationTime = TalnolorDateTime.fromDateAndHhmm(timetable.getDayOffset(), journeyType);
                           String title = Texts.getText("CONNECTION_REF_TRAIN_ARR", timetable.getCompactName(boardIndex), relationTime.formatTime());
                           ConnectionRequest req = new ConnectionRequest(loc, title, relationTime);

                           TalnolorDateTime jnyTime = TalnolorDateTime.fromDateAndHhmm(timetable.getDayOffset(), timetable.getTimeMinutes(boardIndex));

                           req.setTrainSearch(timetable.getCompactName(boardIndex), jnyTime, timetable.getAddedTime(boardIndex), timetable.getSurcharge(boardIndex));

                           // MenuItemData with indices gives a position by section, row and item.
                           // A JourneyListModel instead selects by the row's section title.
                           if (timetable instanceof MenuItemData && ((MenuItemData)timetable).hasIndices())
                              req.setPosition(((MenuItemData)timetable).getSectionIndex(), ((MenuItemData)timetable).getRowIndex(), ((MenuItemData)timetable)
                                    .getItemIndex());
                           else if (timetable instanceof JourneyListModel)
                              req.setSelection(((JourneyListModel)timetable).getSectionTitle(boardIndex));

                           req.setSelection(0);

                           ConnectionRequestTask.startSearchWithDefaults(talnolorContext, req, this);
                        }

            // Target 8 opens an item selection that reports back with target 4, the departures
            // path.
            if (target == 8)
            {
               talnolorContext.getTalnolorApp().navigateInCurrentStack(new ItemSelectionTask(talnolorContext, loc, this, actionEndTarget, this, 2, ""),
                     this, 7);
            }

            // Target 9 opens an item selection that feeds slot 3 of a new ConnectionRequestScreen.
            if (target == 9)
            {
               talnolorContext.getTalnolorApp().navigateInCurrentStack(new ItemSelectionTask(talnolorContext, loc, new ConnectionRequestScreen(talnolorContext), 3,
                     this, 2, ""), this, 7);
            }
            else
               if (target == navigationCode)
               {
                  // The stack is returned to this screen before the external route to loc is
                  // opened, with null passed as the first argument.
                  talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
                  talnolorContext.getTalnolorApp().openGoogleMapsRoute(null, loc, Boolean.valueOf(false));
               }
               else
                  if (target == favoriteAddCode)
                  {
                     // Works on the location field, not on loc; the field was set to loc above
                     // unless it is type 98. The station is cached first when its name is not yet
                     // in StopCache.
                     if (!StopCache.hasStation(talnolorContext, location.getName()))
                     {
                        StopCache.saveStation(talnolorContext, location);
                     }

                     FavoritesScreen.addFavoriteStation(talnolorContext, location);

                     updateFavoriteItems();
                     talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
                  }
                  else
                     if (target == favoriteRemoveCode)
                     {
                        // After removal only the row visibility is updated; there is no
                        // navigation.
                        FavoritesScreen.removeStationEverywhere(talnolorContext, location);
                        updateFavoriteItems();
                     }
         }
   }

   /**
    * super runs first. Then GPS is requested for type 98, type-1 locations send updateCmd while
    * refreshed is false, and the favorite rows are brought in line with the stored favorites each
    * time the content is shown.
    */
   @Override
   public void onShowContent()
   {
      super.onShowContent();

      if (location.getType() == 98)
      {
         gpsTracker.requestLocation(90000L, 60000L);
      }

      if (location.getType() == 1 && !refreshed)
      {
         onCommand(updateCmd, this);
      }

      updateFavoriteItems();
   }

   /**
    * Stops the GPS tracking that onShowContent or onStationSelected requested.
    */
   @Override
   public void onHideContent()
   {
      super.onHideContent();
      gpsTracker.stop();
   }

   /**
    * True when the haf_lageplan table has an entry for the location name, 0 and the CNF_LANG_KEY2
    * text, joined by underscores. For example, the name Central with that text en gives the key
    * Central_0_en.
    */
   public boolean updateCurrentLayout()
   {
      boolean isIt = false;

      if (this.planTable == null)
      {
         this.planTable = Texts.loadTextTable(talnolorContext, "haf_lageplan");
      }

      if (this.planTable != null
            && this.planTable.get(location.getName() + "_" + 0 + "_" + Texts.getText("CNF_LANG_KEY2")) != null)
      {
         isIt = true;
      }

      return isIt;
   }

   /**
    * Page 0 brings the stack back to this screen with code 9.
    */
   @Override
   public void onPageChanged(int pageNumber)
   {
      if (pageNumber == 0)
      {
         talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
      }
   }

   /**
    * Builds a tile map from the online plan cache's base URL and the mapping path for stationId.
    * When a timetable is set and journeyType is -1, it first fetches footpath data from
    * host/path/d/<stationId>, optional _Gleis<previous platform>, _<stationId>, optional
    * _Gleis<next platform>. Example: stationId 42, previous platform "3 a", next "---" gives
    * host/path/d/42_Gleis3a_42.
    */
   @Override
   public void run()
   {
      int ta = this.boardIndex;

      String hostName = OnlineLageplanCache.getInstance(talnolorContext).getBaseUrl();
      String relPath = OnlineLageplanCache.getInstance(talnolorContext).getMappingUrl(stationId);

      TileSource itp = new TileSource(0, 5, 256, relPath, hostName);

      TileMapPanel view = new TileMapPanel(talnolorContext, this, itp);

      if (this.timetable != null && this.journeyType == -1)
      {
         String fetchUrl = hostName + "/" + relPath + "/d/" + stationId;

         // A previous platform exists only from row 1 onward; row 0 adds no previous segment.
         if (ta - 1 >= 0)
         {
            String prevTrack = this.timetable.getTextFor(ta - 1, false);

            // A "---" text falls back to the row's platform; if that is also "---", the segment is
            // left out.
            if (prevTrack.equals("---"))
            {
               prevTrack = this.timetable.getPlatform(ta - 1);
            }
            if (!prevTrack.equals("---"))
            {
               fetchUrl = fetchUrl + "_Gleis";
               // only letters and digits of the platform go into the path
               for (int i = 0; i < prevTrack.length(); i++)
               {
                  char c = prevTrack.charAt(i);

                  if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')))
                  {
                     fetchUrl = fetchUrl + c;
                  }

               }

            }

         }

         fetchUrl = fetchUrl + "_" + stationId;

         // The next-platform segment is added only while boardIndex is inside the timetable.
         if (ta < this.timetable.getSize())
         {
            String nextTrack = this.timetable.getTextFor(ta, true);

            if (nextTrack.equals("---"))
            {
               // A "---" text falls back to the row's description, and that too is left out when
               // it is "---".
               nextTrack = this.timetable.getDescriptionAt(ta);
            }
            if (!nextTrack.equals("---"))
            {
               fetchUrl = fetchUrl + "_Gleis";
               for (int i = 0; i < nextTrack.length(); i++)
               {
                  char c = nextTrack.charAt(i);
                  if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')))
                  {
                     fetchUrl = fetchUrl + c;
                  }

               }

            }

         }

         // "nojson" is passed to the view if the bytes cannot be turned into a string.
         String response = "nojson";
         try
         {
            byte[] mapjson = this.footpathTask.getConnection().fetch(fetchUrl, null);
            try
            {
               response = TalnolorUtils.bytesToString(mapjson);
            }
            catch (Exception e)
            {
               // ignored, fall back to nojson
            }
         }
         catch (TalnolorException ex)
         {
            // A failed fetch shows an error dialog unless the wait dialog was cancelled. In both
            // cases run returns without showing the map.
            if (!this.footpathTask.isCancelled())
            {
               talnolorContext.getTalnolorApp().dispatchAction(ex.createErrorDialog(talnolorContext, this, 0));
            }
            return;
         }

         view.setMapData(response);
      }

      // Without footpath data the view is shown with tiles only.
      talnolorContext.getTalnolorApp().navigateInCurrentStack(view, this, 7);
   }
}
