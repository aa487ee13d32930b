/*
 * Builds the main-menu commands, adds a config-dependent subset of them to a screen, and reacts
 * when one is chosen. The constructor creates every command with its localized label. init
 * attaches icons, adds the info item and, depending on controller config, the settings,
 * last-connection and my-train items, and remembers the screen. onAction compares the chosen
 * command against each field and opens a stack, navigates to a new screen or shows a dialog, and
 * several branches use the screen saved by init. Quit goes through a confirmation whose answer is
 * handled in onToggle.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.PushSubscription;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;

/**
 * Handler for the main menu commands.
 *
 */
public class MainMenuHandler implements FlagChangeListener {

    /**
     * Screen last passed to init and null before the first call. It is passed to the settings and
     * help screens and is the navigation target when quit is declined.
     */
    private TalnolorFragment currentScreen;

    /**
     * onAction identifies the chosen command by calling equals against these fields in order, so
     * the first matching field decides the branch.
     */
    public final Command crTitle;
    public final Command favorites;
    public final Command history;
    public final Command reqLocal;
    public final Command anabTitle;
    public final Command newsFeed;
    public final Command reqConf;
    public final Command reqInfo;
    public final Command sotLast;
    public final Command cmdQuit;
    public final Command myTrain;

    // Menu listener a screen may install before its own; none is set by default.
    public de.talnolor.framework.ActionListener defaultStyle;

    /**
     * Package-visible so InfoTask and LegalNoticeTask can reach the context through their owner.
     */
    AppContext app;

    public MainMenuHandler(AppContext app) {
        this.app = app;

        // Labels are looked up once here, so they use the Texts language current at construction.
        crTitle = new Command(Texts.getText("CR_TITEL"), Command.TYPE_PLAIN, 0x1f);
        favorites = new Command(Texts.getText("FAVORITEN"), Command.TYPE_PLAIN, 0x20);
        history = new Command(Texts.getText("HISTORY"), Command.TYPE_PLAIN, 0x21);
        reqLocal = new Command(Texts.getText("REQ_LOCAL"), Command.TYPE_PLAIN, 0x22);
        anabTitle = new Command(Texts.getText("ANAB_TITLE"), Command.TYPE_PLAIN, 0x23);
        newsFeed = new Command(Texts.getText("NEWS_FEED_HM"), Command.TYPE_PLAIN, 0x24);
        reqConf = new Command(Texts.getText("REQ_CONF"), Command.TYPE_PLAIN, 0x25);
        reqInfo = new Command(Texts.getText("REQ_INFO"), Command.TYPE_PLAIN, 0x26);
        sotLast = new Command(Texts.getText("SOT_LAST"), Command.TYPE_PLAIN, 0x26);
        cmdQuit = new Command(Texts.getText("CMD_QUIT"), Command.TYPE_PLAIN, 0x27);
        myTrain = new Command(Texts.getText("MY_TRAIN"), Command.TYPE_HIGHLIGHT, 0x28);
    }

    /**
     * Call this before onAction for the settings, help and quit-decline paths, since they rely on
     * currentScreen. A later call with another screen re-targets them.
     */
    public void init(TalnolorFragment screen) {
        AppHelper.applyIcon(reqConf, new CachedImage(app, "haf_options", "CONFIG"));
        AppHelper.applyIcon(reqInfo, new CachedImage(app, "haf_options", "INFO"));
        AppHelper.applyIcon(sotLast, new CachedImage(app, "haf_options", "LASTSOT"));

        AppHelper.applyIcon(myTrain, new CachedImage(app, "haf_menu_mytrain_inactive"));

        // Settings appear only when the controller allows it, while the info item below is always
        // added.
        if (app.getController().showSettingsInMenu()) {
            screen.addMenuItem(reqConf);
        }

        screen.addMenuItem(reqInfo);

        // Only the presence of this key matters; its value is not read here.
        if (app.getController().hasKey("URL_TALNOLOR_KEY_REK")) {
            screen.addMenuItem(sotLast);
        }

        // The config value must be exactly "1", and a TrainInfoScreen never gets this item.
        if ("1".equals(app.getController().getConfig("TRAININFO_SHOW_TAKE_AS_MY_TRAIN")) && !(screen
                instanceof TrainInfoScreen)) {
            screen.addMenuItem(myTrain);
        }

        // hold reference to current screen for callbacks
        currentScreen = screen;
    }

    /**
     * A command matching none of the fields does nothing.
     */
    public void onAction(Command cmd) {
        if (cmd.equals(crTitle)) {
            app.getTalnolorApp().openStackLater("connection");
        } else if (cmd.equals(reqConf)) {
            // open the settings-screen
            SettingsScreen cScreen = new SettingsScreen(app, currentScreen);
            app.getTalnolorApp().navigateInCurrentStack(cScreen, null, 7);
        }else if (cmd.equals(sotLast)) {
            // open the last cached connection
            RecordStoreCache storeCache = RecordStoreCache.getInstance(app, "alternatives");
            // Both blobs must be cached in the alternatives store. If either is null, the else
            // branch shows the no-last-connection message instead.
            byte[] rpData = storeCache.getBytes("rp");
            byte[] hplanData = storeCache.getBytes("hafasplan");

            if (rpData != null && hplanData != null) {
                try {
                    //recreate the route-request to the cached route
                    ConnectionRequest cRequest = new ConnectionRequest(rpData);
                    // A second request is rebuilt from cRequest's bytes for the edit screen. Only
                    // that copy has its time cleared, departure set and modified flag cleared,
                    // while cRequest itself feeds the connections and route set.
                    ConnectionRequest savedRequest = new ConnectionRequest(cRequest.toBytes());

                    savedRequest.setRequestTime(null);
                    savedRequest.setDeparture(true);
                    savedRequest.setModified(false);
                    ConnectionRequestScreen cScreen = new ConnectionRequestScreen(app);

                    cScreen.setRequest(savedRequest);

                    // The cached plan bytes become the connection list, which is stored as a
                    // journey in the route set and also set on the overview.
                    LocalConnections savedConnections = new LocalConnections(cRequest, new TalnolorBinaryData(hplanData), null);
                    RouteSet savedRouteSet;

                    savedRouteSet = new RouteSet(cRequest, savedConnections, null, null);
                    savedRouteSet.putJourney(savedConnections);
                    ConnectionOverview cOverview = new ConnectionOverview(app, savedRouteSet, cScreen);

                    cOverview.setConnections(savedConnections);

                    // The request screen is opened first in the connection stack, then the
                    // overview is navigated to with cScreen passed as its origin.
                    app.getTalnolorApp().navigateTo(cScreen, null, "connection", 12);
                    app.getTalnolorApp().navigate(cOverview, cScreen, "connection", 7, true);

                } catch (Throwable t) {
                    // Any failure while decoding or building the screens is only printed to
                    // standard error and no dialog is shown.
                    t.printStackTrace();
                }
            } else {
                app.getTalnolorApp().dispatchAction(new MessageDialog(app, Texts.getText("SOT_LAST"), Texts
                        .getText("SOT_NO_LAST"), new NavigateCommand(app, app.getTalnolorApp().getTopFragment(true), null, 9), 0));
            }
        }else if (cmd.equals(reqInfo)) {
            // check whether web-about is available
            if (app.getController().hasKey("URL_HELP_SERVER")) {
                // build the help page url
                ConfigResolver hResolver = new ConfigResolver(app.getController().getConfig("URL_HELP_SERVER"), app
                        .getController().getConfig("URL_HELP_DOCUMENT"));

                // Pairs are read as URL_HELP_KEY_i/URL_HELP_VAL_i from i = 0, and the loop stops
                // at the first missing key. For example, keys 0, 1 and 3 add only pairs 0 and 1.
                for (int i = 0; app.getController().hasKey("URL_HELP_KEY_" + i); i++) {
                    hResolver.addParam(app.getController().getConfig("URL_HELP_KEY_" + i), app.getController().getConfig("URL_HELP_VAL_" + i));
                }

                // The app version is sent under two configured parameter names, and the template
                // parameter is fixed to about.
                hResolver.addParam(app.getController().getConfig("URL_HELP_VEROUTPUT"), AppHelper.getAppVersion(app));
                hResolver.addParam(app.getController().getConfig("URL_HELP_VERNO"), AppHelper.getAppVersion(app));
                hResolver.addParam(app.getController().getConfig("URL_HELP_TPL"), "about");

                String description = "";

                // check for android-layouts
                try {
                    // Each license text is appended only if its library class is loadable at
                    // runtime; a ClassNotFoundException just skips it.
                    Class.forName("org.apmem.tools.layouts.FlowLayout");
                    description += Texts.getText("FLOWLAYOUT_LICENSE");
                } catch (ClassNotFoundException ignored) {
                }

                try {
                    Class.forName("com.viewpagerindicator.CirclePageIndicator");
                    description += Texts.getText("VIEWPAGERINDICATOR_LICENSE");
                } catch (ClassNotFoundException ignored) {
                }

                // The looked-up name is appended last, after any license texts.
                description += BasePage.lookupName(app);

                // open it in web-view
                PushSubscription cScreen = new PushSubscription(app, currentScreen, ConfigResolver.applyLanguage(app, hResolver
                        .build()), Texts.getText("REQ_INFO"), false);

                cScreen.setStyle(cScreen.getTheme().style);

                if (description != null && description.length() >= 0) {
                    cScreen.registerUrlCommand("vao://licensetext", new LegalNoticeTask(this, description));
                }

                app.getTalnolorApp().navigateInCurrentStack(cScreen, currentScreen, 7);
            } else {
                // Without a help server key, a local about box is shown instead of the web page.
                showAbout();
            }
        } else if (cmd.equals(reqLocal)) {
            Location2 myLoc = new Location2();

            myLoc.setType(98);
            app.getTalnolorApp().openStackLater("location");
        } else if (cmd.equals(anabTitle)) {
            app.getTalnolorApp().openStackLater("departure");
        } else if (cmd.equals(myTrain)) {
            app.getTalnolorApp().openStackLater("my_train");
        } else if (cmd.equals(favorites)) {
            // Favorites and history open the same screen class and differ only in the third
            // constructor argument: 2 for favorites, 1 for history.
            app.getTalnolorApp().navigateTo(new FavoritesScreen(app, 0, 2, null), null,
                    "favorites", 12);
        } else if (cmd.equals(history)) {
            app.getTalnolorApp().navigateTo(new FavoritesScreen(app, 0, 1, null), null,
                    "favorites", 12);
        } else if (cmd.equals(newsFeed)) {
            app.getTalnolorApp().openStackLater("news");
        } else if (cmd.equals(cmdQuit)) {
            confirmQuit();
        }
    }

    /**
     * This handler is passed as the FlagChangeListener, and onToggle treats its callbacks as the
     * user's answer.
     */
    public void confirmQuit() {
        // Ask the user to confirm quit-action
        ConfirmScreen quitMsg = new ConfirmScreen(app, this, Texts.getText("ASK_QUIT"), 0, Texts
                .getText("CMD_YES"), Texts.getText("CMD_NO"));

        app.getTalnolorApp().dispatchAction(quitMsg);
    }

    /**
     * msgId is not checked, so any positive answer routed here exits the app and a negative one
     * returns to the screen saved by init.
     */
    @Override
    public void onToggle(boolean active, int msgId) {
        // one of the confirmations was answered
        if (active) {
            app.getTalnolorApp().exit();
        } else {
            app.getTalnolorApp().navigateInCurrentStack(currentScreen, null, 9);
        }
    }

    public void showAbout() {
        // do a simple messagebox
        String description = BasePage.lookupName(app);
        // The text joins the app name and version, the optional APP_DESCRIPTION, the about text
        // and the offline status, separated by blank lines.
        String tRCText = AppHelper.getManifestValue(app, "MIDlet-Name") + " " + AppHelper
                .getAppVersion(app) + "\n\n" + (app.getController().hasKey("APP_DESCRIPTION") ? (app.getController().getConfig
                ("APP_DESCRIPTION") + "\n\n") : "") + Texts.getText("TALNOLOR_INFO_ABOUT") + "\n\n" + OfflinePlans.getOfflineStatusText(app);

        // The link markup and the setAction call below use the same target string, so the two must
        // stay identical.
        if (description != null && description.length() >= 0) {
            tRCText += "<br><br><a href='" + "hacon:maplicensetext" + "'>Legal Notices</a>";
        }

        MessageDialog message = new MessageDialog(app, Texts.getText("REQ_INFO"), tRCText, new NavigateCommand(app, app
                .getTalnolorApp().getTopFragment(true), null, 9), 0);

        if (description != null && description.length() >= 0) {
            message.setAction("hacon:maplicensetext", new InfoTask(this, description));
        }

        app.getTalnolorApp().dispatchAction(message);
    }
}
