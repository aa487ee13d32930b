/*
 * Builds the application's main menu as a list of tabs and dispatches the OK command to whatever
 * the selected entry opens. The controller's capabilities decide which entries appear, and each
 * entry is styled by its position in the list. The quit command opens a ConfirmScreen that is
 * given this screen as an argument, and onToggle either exits or navigates back to this menu. When
 * a station is selected while the local entry is current, onStationSelected pushes a
 * LocationFinderScreen, resolves the station and shows its info. onCommand compares entries by
 * identity, so each field must be the same instance that was passed to showTabs.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * MainMenuScreen is a menu of what can be done with the application. The
 * selected item has an accompanying description. Some items might not be
 * visible, depending on the current global settings.
 */
public class MainMenuScreen
    extends TabbedScreen
    implements ActionListener, StationSelectListener, FlagChangeListener
{
    /**
     * The global settings control which items are visible.
     */
    private final ListItem connectionItem;
    private final ListItem departureItem;
    private final ListItem favoritesItem;
    private final ListItem pushItem;
    private final ListItem localItem;
    private final ListItem syncItem;
    private final ListItem settingsItem;
    private final ListItem helpItem;
    private final ListItem homeItem;

    /**
     * A separate Command instance, so onCommand can tell quit apart from the inherited okCommand
     * by reference.
     */
    private final Command quitCommand2 = 
        new Command(Texts.getText("CMD_QUIT"), Command.EXIT, 1);

    /**
     * Each entry takes its icon from the "haf_menu" image set and its text from nameKey. Its
     * description comes from nameKey plus "_HELP", so "REQ_SYNC" also reads "REQ_SYNC_HELP".
     */
    ListItem createMenuItem(String nameKey, String iconName) {
	return new ListItem(
            talnolorContext,
            new CachedImage(talnolorContext, "haf_menu", iconName),
            Texts.getText(nameKey),
            Texts.getText(nameKey+"_HELP"));
    }

    /**
     * Construct a new MainMenuScreen instance.
     */
    public MainMenuScreen(AppContext context)
    {
        super(context);

        // Clearing first leaves OK and quit as the only menu commands, in that order.
        clearMenuItems();
        addMenuItem(okCommand);
        addMenuItem(quitCommand2);
        setMenuListener(this);

	    // All nine entries are created even when the controller hides some. A hidden entry can
	    // never be the current tab, so its branch in onCommand is never reached.
	    connectionItem = createMenuItem("CR_TITEL" , "VERB");
        departureItem  = createMenuItem("ANAB_TITLE", "ANAB");
        favoritesItem  = createMenuItem("FAVORITEN" , "FAV");
        pushItem       = createMenuItem("PUSH_TITLE", "PUSH");
        localItem      = createMenuItem("REQ_LOCAL" , "LOC");
        syncItem       = createMenuItem("REQ_SYNC"  , "SYNC");
        settingsItem   = createMenuItem("REQ_CONF"  , "SET");
        helpItem       = createMenuItem("REQ_INFO"  , "HELP");
        homeItem       = createMenuItem("REQ_HOME"  , "HOME");
        // The insertion order below is the display order. Connection, favorites and push always
        // come first, and settings and help always come last.
        Vector vec = new Vector();
        vec.addElement(connectionItem);
        vec.addElement(favoritesItem);
        vec.addElement(pushItem);

        if (talnolorContext.getController().hasLocationServer())
        {
           vec.addElement(localItem);
        }
        if (talnolorContext.getController().bringMeHomeAvailable())
            vec.addElement(homeItem);

        // Departures appear if either the combined departure/sync flag or a departure-board server
        // is present. Sync below uses the same flag or a separate server.
        if ((talnolorContext.getController().isDepartureAndSyncEnabled()) || (talnolorContext.getController().hasAbfahrtstafelServer()))
            vec.addElement(departureItem);

        if ((talnolorContext.getController().isDepartureAndSyncEnabled()) || (talnolorContext.getController().hasFwServer()))
            vec.addElement(syncItem); 
            
        vec.addElement(settingsItem);
        vec.addElement(helpItem);
            
        // The style depends on position. For six entries, index 0 gets TA_LIST_TOP, index 5 gets
        // TA_LIST_LAST and indexes 1 to 4 get TA_LIST_MEMBER. Five entries are always added, so
        // the single-button case cannot arise here.
        for (int i=0; i<vec.size(); i++)
        {
            if (vec.size() == 1) {
                ((ListItem)vec.elementAt(i)).setStyle("TA_LIST_BUTTON");
            } else {
                if (i==0)
                    ((ListItem)vec.elementAt(i)).setStyle("TA_LIST_TOP");
                else if (i==(vec.size()-1))
                    ((ListItem)vec.elementAt(i)).setStyle("TA_LIST_LAST");
                else
                    ((ListItem)vec.elementAt(i)).setStyle("TA_LIST_MEMBER");
            }
        }
        
        // The Vector is copied into an array because showTabs receives a ListItem array.
        ListItem[] items = new ListItem[vec.size()];
        vec.copyInto(items);        
        showTabs(items);

        ListItem title = new ListItem(
            talnolorContext,
            TalnolorApp.sharedState,
            Texts.getText("REQ_TITLE"));
        // The title tab carries the shared app state, and its secondary icon is cleared after it
        // is set as the single tab.
        setSingleTab(title);
        title.setSecondaryIcon((CachedImage)null);
    }

    /// @see de.talnolor.framework.ActionListener#onCommand(Command, TalnolorFragment)
    @Override
    public void onCommand(Command comd, TalnolorFragment callback)
    {
        if (comd == quitCommand2) {
            // ask for shutdown
            ConfirmScreen cs = 
                new ConfirmScreen(talnolorContext, this, Texts.getText("ASK_QUIT"),
                    0);

            talnolorContext.getTalnolorApp().showFragment(cs);
        } else if (comd == okCommand) {
            // If no tab is current, OK does nothing.
            ListItem item = getCurrentTab();
            if (item != null) {
                if (item == syncItem) {
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(
                        new ConnectionSync(talnolorContext, this), 
                        this,
                        7);
                } else if (item == connectionItem) {
                    // Connection, push and departure open a stack by name later rather than
                    // building a screen here.
                    talnolorContext.getTalnolorApp().openStackLater("connection");
                } else if (item == pushItem) {
                    talnolorContext.getTalnolorApp().openStackLater("push");
                } else if (item == localItem) {
                    Location2 loc = new Location2();
                    loc.setType(98);
                    LocationInfoScreen.showLocation(
                            talnolorContext, loc, this);        
                } else if (item == settingsItem) {
                    talnolorContext.getTalnolorApp().navigateTo(
                        new SettingsScreen(talnolorContext, null),
                        null, "settings",
                        12);
                } else if (item == homeItem) {
                    new ConnectionRequestScreen(talnolorContext).searchHome();
                } else if (item == helpItem) {
                    // The configured APP_DESCRIPTION, if present, is placed after the version with
                    // a blank line after it. Otherwise nothing is inserted.
                    String pretext = "";
                    if (talnolorContext.getController().hasKey("APP_DESCRIPTION")) {
                        pretext = talnolorContext.getController().getConfig("APP_DESCRIPTION") + "\n\n";
                    }
                    // The about text is the manifest name and app version, then the optional
                    // description, then the offline status (only when offline data is used), then
                    // the fixed about text.
                    MessageDialog cs = 
                        new MessageDialog(
                            talnolorContext, 
                            Texts.getText("REQ_INFO"), 
                            AppHelper.getManifestValue(talnolorContext, "MIDlet-Name") + " " + 
                            AppHelper.getAppVersion(talnolorContext) + "\n\n" + pretext + 
                                (talnolorContext.getController().useOfflineData() ? "\n" + 
                                    OfflinePlans.getOfflineStatusText(talnolorContext) + "\n" : "") + Texts.getText("TALNOLOR_INFO_ABOUT"), 
                                new NavigateCommand(talnolorContext, this, this, 9),
                                0);

                    talnolorContext.getTalnolorApp().showFragment(cs);
                } else if (item == favoritesItem) {
                    talnolorContext.getTalnolorApp().navigateTo(
                        new FavoritesScreen(talnolorContext, 0, 
                            2, null),
                        null, "favorites", 12);
                } else if (item == departureItem) {
                    talnolorContext.getTalnolorApp().openStackLater("departure");
                }
            }
        }
    }

    /// @see StationSelectListener#onStationSelected(Location2, int)
    @Override
    public void onStationSelected(Location2 station, int flag)
    {
        // Only the local search entry reacts to a station selection. For any other current tab,
        // the station is ignored.
        if (getCurrentTab().equals(localItem)) { 
	        LocationFinderScreen finder =
		    new LocationFinderScreen(talnolorContext, this, this,
					     0,
					     station);
	        // The finder is pushed before resolving so it can serve as the parent screen for
	        // resolveLocationWithDefault and for the info screen. A null result from resolving
	        // shows nothing.
	        talnolorContext.getTalnolorApp().pushFragment(finder, this,
	            null, 7);
	        station = AppHelper.resolveLocationWithDefault(
		         talnolorContext, station, finder, this,
		         0);
            if (station != null) 
                 LocationInfoScreen.showLocation(talnolorContext, station, finder);
        }
    }
    
    /// @see FlagChangeListener#onToggle(boolean, int)
    @Override
    public void onToggle(boolean state, int flag) {
        // quit menu
        if (state) {
            // A true answer to the quit confirmation exits the app. False navigates back to this
            // menu in the current stack.
            talnolorContext.getTalnolorApp().exit();
        } else // back to menu
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
    }
}
