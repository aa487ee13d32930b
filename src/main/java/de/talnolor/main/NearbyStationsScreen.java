/*
 * Shows the locations near a chosen location, or near the device's GPS position when the location
 * has type 98. onShowContent rebuilds the list and, while no stations are known, starts a search
 * through an embedded SearchScreen, which gets this screen as its Runnable. run() with runMode 0
 * fills in the GPS origin for type 98, then searchNearby loads the stations and rebuilds the list
 * with them. In offline mode a stored copy of the location replaces the given one.
 * RadarLocationListener calls back into searchNearby when new positions arrive, using the shared
 * location and gpsTracker fields.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.DirectionArrowPanel;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TableRowLayout;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * Lists the locations near a given location or near the current GPS position
 * (location type 98).
 */
public class NearbyStationsScreen extends TabbedScreen implements ActionListener,
        StationSelectListener, Runnable {

    /**
     * Chooses what run() does: 0 searches nearby stations, 1 shows the timetable of the location.
     */
    private int runMode;
    private SearchScreen stationRequest;
    /**
     * Null until a search succeeds; while null, buildList shows the search item instead of station
     * rows.
     */
    private Vector stations;
    private final int buttonCode = 7;
    private Command stationButton = new Command(Texts.getText(""), Command.ITEM, 4);
    private ListItem stationList = null;
    private boolean radarMode = false;
    private final Command arButton = new Command(Texts.getText("AR"), Command.BUTTON, 7);
    private TalnolorFragment returnTarget;

    /**
     * Distance and direction panel for a fixed location; buildList creates a new one on every
     * rebuild.
     */
    private DirectionArrowPanel radarItem;
    Location2 location;
    GpsLocationTracker gpsTracker;
    private int locationId;
    public NearbyStationsScreen(AppContext talnolorContext, Location2 l, TalnolorFragment backScreen) {
        super(talnolorContext);

        returnTarget = backScreen;
        addMenuItem(okCommand);
        addMenuItem(backCommand);
        setMenuListener(this);

        radarItem = new DirectionArrowPanel(talnolorContext, null, Texts.getText("GPS_RADAR"), true, 255);

        location = l;

        gpsTracker = GpsLocationTracker.getInstance(talnolorContext);
        locationId = location.getNumericId();
        // In offline mode the stored copy replaces the given location, is marked active and
        // cached; if none is stored the given location is kept.
        if (SettingsScreen.isOfflineMode(talnolorContext)) {
            Location2 offlineLocation = OfflinePlans.getStoredLocation(locationId, location.getName());
            if (offlineLocation != null) {
                location = offlineLocation;
                location.setActive(true);
                // put station into station cache
                StopCache.saveStation(talnolorContext, location);
            }
        }

        // True only for a location that is not a GPS position and has a non-zero X or Y origin.
        boolean isGeoLocationLocation = (location.getType() != 98)
                && ((location.getOriginX() != 0) || (location.getOriginY() != 0));

        if (isGeoLocationLocation) {
            radarItem.setLocationSource(location);
            radarItem.setDistanceVisible(true);
            radarItem.setSelection("no select");
            radarItem.setSelectable(false);
            radarItem.setStyle("TA_RADAR");
        }

        // The AR button is added only for GPS-position locations, and only when the
        // LOCATIONINFO_SHOW_AR config value is exactly "1".
        if ((location.getType() == 98) && "1".equals(talnolorContext.getController().getConfig("LOCATIONINFO_SHOW_AR"))) {
            CachedImage i = new CachedImage(talnolorContext, "haf_buttons", "AR");
            AppHelper.applyIcon(arButton, i);
            addMenuItem(arButton);
        }

    }

    @Override
    public void onCommand(Command cmd, TalnolorFragment origin) {
        ListItem selectedTab = getCurrentTab();
        if (cmd == backCommand) {
            // With a back screen, or for a GPS-position screen, back returns there. A fixed
            // location opened without a back screen instead goes to a new nearby screen for the
            // current position, whose back target is null.
            if ((returnTarget != null) || (location.getType() == 98)) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(returnTarget, returnTarget, 9);
            } else {
                Location2 currentLocation = new Location2();
                currentLocation.setType(98);

                talnolorContext.getTalnolorApp().navigateInCurrentStack(new NearbyStationsScreen(talnolorContext,
                        currentLocation, null), null, 9);
            }
        } else if ((cmd == okCommand) && (selectedTab == stationList)) {
            // Tapping the header row opens a location finder with this screen as its listener; a
            // pick arrives in onStationSelected.
            LocationFinderScreen finder = new LocationFinderScreen(talnolorContext, this, this, 7, location);
            talnolorContext.getTalnolorApp().showFragment((TalnolorFragment) finder);
        } else if (cmd == okCommand) {
            // Any other OK expects the selected tab's tag to be a Location2, as buildList sets on
            // each station row.
            Location2 l = (Location2) getCurrentTab().getTag();
            LocationInfoScreen.showLocationForTimetable(talnolorContext, l, null,
                    location.getNumericId(), this, null, 0, 0);
        } else if (cmd == arButton) {
            AppHelper.startArActivity(talnolorContext, location);
        }
    }

    @Override
    public void onStationSelected(Location2 l, int afterlastTag) {
        // A picked location replaces this screen with a new nearby screen for it, using request
        // code 12.
        talnolorContext.getTalnolorApp().navigateInCurrentStack(new NearbyStationsScreen(talnolorContext, l, null), null, 12);
    }

    @Override
    public void onShowContent() {
        super.onShowContent();

        // The list is built first because, while stations is null, buildList creates the
        // SearchScreen that startSearch is called on next.
        buildList();

        // runMode is set before the search starts so that run() takes the search branch.
        if (stations == null) {
            runMode = 0;
            stationRequest.startSearch("hallo", this, this, true, null);
        } else if (AppHelper.busy) {
            if (talnolorContext.getTalnolorApp().getCurrentFragment() == this) {
                runMode = 1;
                talnolorContext.getTalnolorApp().getWorker().execute("", this);
            }
        }
    }

    private void buildList() {
        // The previous selection index is passed to showTabsAt, so the highlighted row keeps its
        // position across rebuilds.
        int selection = getSelectedIndex();
        Vector v = new Vector();

        stationList = new TableRowLayout(talnolorContext, new ListItem[]{
                    new ListItem(talnolorContext, null, new String[]{Texts.getText("SL_CHOOSESTATION")}, new String[]{"BL"}),
                    new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "LISTE"), "")
                },
                new ListItem[]{
                    new ListItem(talnolorContext, null, new String[]{location.getName()}, new String[]{" L"}),
                    new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "UNKNOWN"), "")
                }, stationButton, this);

        stationList.setStyle("TA_GROUP_TOP");
        v.addElement(stationList);

        // GPS-position screens get no radar panel, since their location is the device position
        // itself.
        if (location.getType() != 98) {
            radarItem = new DirectionArrowPanel(talnolorContext, null, Texts.getText("GPS_RADAR"), true, 255);
            radarItem.setLocationSource(location);
            radarItem.setDistanceVisible(true);
            radarItem.setSelection("no select");
            radarItem.setSelectable(false);
            radarItem.setStyle("TA_RADAR");
            v.addElement(radarItem);
        }

        if (stations != null) {
            for (int i = 0; i < stations.size(); i++) {
                Location2 station = (Location2) stations.elementAt(i);
                int type = station.getType();
                String iconName = "UNKNOWN";

                // A non-empty description is used as the icon name before the type-based names (1
                // station, 2 address, 3 POI); other types fall back to UNKNOWN.
                if ((station.getDescription() != null) && (station.getDescription().length() != 0)) {
                    iconName = station.getDescription();
                } else if (type == 1) {
                    iconName = "STATION";
                } else if (type == 2) {
                    iconName = "ADDRESS";
                } else if (type == 3) {
                    iconName = "POI";
                }

                CachedImage stationImage = new CachedImage(talnolorContext, "haf_map", iconName);
                // A broken image is dropped so that the row is shown without an icon.
                if (stationImage.isBroken()) {
                    stationImage = null;
                }
                ListItem item;
                if (radarMode) {
                    item = new DirectionArrowPanel(talnolorContext, stationImage, station.getName(), true, 255);
                    ((DirectionArrowPanel) item).setLocationSource(station);
                    ((DirectionArrowPanel) item).setDistanceVisible(true);
                } else {
                    item = new ListItem(talnolorContext, stationImage, station.getName());
                }
                // A non-zero index is shown as a distance: 850 gives "[850m]", and 1530 gives
                // "[1.5km]" with one decimal formatted in the default locale.
                if (station.getIndex() != 0) {
                	String distanceString = (station.getIndex() < 1000) ? ("[" +station.getIndex() + "m]"): "["+(String.format("%.1f", (station.getIndex()/1000F)))+"km]";
                	item.setSubtitle(distanceString);
                }
                item.setStyleRes(1);
                // Styles mark the position in the group: one row alone is a button, otherwise top,
                // middle members and last.
                if (stations.size() == 1) {
                    item.setStyle("TA_LIST_BUTTON");
                } else if (i == 0) {
                    item.setStyle("TA_LIST_TOP");
                } else if (i == stations.size() - 1) {
                    item.setStyle("TA_LIST_LAST");
                } else {
                    item.setStyle("TA_LIST_MEMBER");
                }
                item.setTag(station);
                v.addElement(item);
            }
        } else {
            // The search item is created only once and reused on later rebuilds, so its connection
            // remains available to searchNearby.
            if (stationRequest == null) {
                stationRequest = new SearchScreen(talnolorContext, null, null, "");
            }
            stationRequest.setParentPage(this);
            stationRequest.setSelection("no select");

            v.addElement(stationRequest);
        }

        ListItem[] items = new ListItem[v.size()];
        v.copyInto(items);
        showTabsAt(items, selection);
    }

    @Override
    public void onHideContent() {
        super.onHideContent();
        // Leaving the screen stops the shared tracker, including updates started by
        // startLocationUpdates.
        gpsTracker.stop();
    }

    @Override
    public void run() {
        if (runMode == 0) {
            if (location.getType() == 98) {
                // GPS-position screens switch the rows to direction panels on the next rebuild.
                radarMode = true;

                // Coordinates of exactly 0,0 count as no position, so the last known fix is
                // requested before reading them.
                if ((gpsTracker.getLatitudeE6() == 0) && (gpsTracker.getLongitudeE6() == 0)) {
                    gpsTracker.requestLastKnown();
                }
                int x = gpsTracker.getLongitudeE6();
                int y = gpsTracker.getLatitudeE6();

                // If there is still no position, live updates are started; their listener searches
                // again when a real fix arrives, while this pass goes on with origin 0,0.
                if ((gpsTracker.getLatitudeE6() == 0) && (gpsTracker.getLongitudeE6() == 0)) {
                    startLocationUpdates();
                }

                location.setOriginX(x);
                location.setOriginY(y);
            }

            searchNearby(location);
        } else if (runMode == 1) {
            LocationInfoScreen.showLocationForTimetable(talnolorContext, location, null,
                    location.getNumericId(), this, null, 0, 0);
        }
    }

    private void startLocationUpdates() {
        // RadarLocationListener receives the updates and reruns the nearby search with each new
        // position.
        gpsTracker.requestLocation(10000L, 1000, 60000L, new RadarLocationListener(this));
    }

    void searchNearby(Location2 l) {
        // The timetable call comes before the search and uses the numeric id of the screen's
        // location, not of the argument.
        LocationInfoScreen.showLocationForTimetable(talnolorContext, l, null,
                location.getNumericId(), this, null, 0, 0);

        try {
            // Any failure leaves stations null, so the rebuilt list shows the search item again
            // instead of rows.
            stations = ConnectionSearch.search(talnolorContext, stationRequest.getConnection(), l, 2, "", 0);
        } catch (Exception e) {
            stations = null;
        }
        buildList();
    }
	
}
