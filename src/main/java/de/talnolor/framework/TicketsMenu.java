/*
 * A tabbed menu screen with a ticket-app entry and, when enabled, a push-subscription entry.
 * onShowContent builds the rows: an info header, then an "open app" row if the package has a
 * launch intent or a store row otherwise, plus a second header and a push row when the online
 * config enables it. onCommand matches the OK command against the current tab by object identity
 * with the stored rows. The store row opens a store page, the app row launches the package, and
 * the push row builds a URL from config and opens a PushSubscription screen. Back returns to the
 * callback fragment.
 */
package de.talnolor.framework;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import de.talnolor.android.dialog.ListDialog;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.NavigateCommand;
import de.talnolor.main.OnlineConfig;
import de.talnolor.main.TicketProfileScreen;

import java.util.Vector;

public class TicketsMenu extends TabbedScreen implements ActionListener {

    private TicketProfileScreen dialogHost;
    private ListDialog listView = null;
    /**
     * marketItem, appItem and pushItem hold the row objects from the latest onShowContent;
     * onCommand compares tabs against them by identity.
     */
    private ListItem marketItem;
    private ListItem appItem;
    private ListItem pushItem;
    private TalnolorFragment callback;

    /**
     * Registers itself as menu listener, adds the OK and back commands and shows a single tab
     * labelled with MENU_EXT.
     */
    public TicketsMenu(AppContext talnolorContext, TalnolorFragment callback) {
        super(talnolorContext);
        this.callback = callback;
        setMenuListener(this);
        this.addMenuItem(okCommand);
        this.addMenuItem(backCommand);
        this.setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("MENU_EXT")));
    }

    @Override
    public void onCommand(Command command, TalnolorFragment source) {
        // Commands from listView are handled apart: SELECT at index 0 opens the store page, and
        // any other index calls dialogHost.showPrevious.
        if (source == listView) {
            if (command == backCommand) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, callback, 9);
            } else if (command == ListDialog.SELECT_COMMAND) {
                if (listView.getSelectedIndex() == 0) {
                    setPreviousFragment(callback);
                } else
                    dialogHost.showPrevious();
            }
        } else {
            ListItem li = getCurrentTab();
            if (command == backCommand) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, callback, 9);

            } else if (command == okCommand && (li != null)) {
                if (li == marketItem) {
                    setPreviousFragment(this);
                } else if (li == appItem) {
                    updateCurrentLayout();
                } else if (li == pushItem) {
                    // The push URL is built twice. The first build, with no scheme given, is only
                    // passed through applyLanguage and checked for "test.server.example"; a match
                    // selects http, otherwise https. The URL is then rebuilt with that scheme.
                    ConfigResolver cos = new ConfigResolver(talnolorContext.getController().getConfig("URL_ESUITEPUSH_SERVER"), talnolorContext.getController().getConfig("URL_ESUITEPUSH_DOCUMENT"));
                    String scheme = ConfigResolver.applyLanguage(talnolorContext, cos.build()).indexOf("test.server.example") != -1 ? "http"
                            : "https";
                    cos = new ConfigResolver(scheme, talnolorContext.getController().getConfig("URL_ESUITEPUSH_SERVER"), talnolorContext.getController().getConfig(
                            "URL_ESUITEPUSH_DOCUMENT"));
                    // Numbered parameters URL_ESUITEPUSH_KEY_n / URL_ESUITEPUSH_VAL_n are added
                    // from n = 0 until the first missing key. With keys 0, 1 and 3, only 0 and 1
                    // are added.
                    int iKey = 0;
                    String key;
                    while (talnolorContext.getController().hasKey((key = "URL_ESUITEPUSH_KEY_" + iKey))) {
                        cos.addParam(talnolorContext.getController().getConfig(key), talnolorContext.getController().getConfig("URL_ESUITEPUSH_VAL_" + iKey));

                        iKey++;
                    }
                    openPushSubscription(talnolorContext, ConfigResolver.applyLanguage(talnolorContext, cos.build()), this);

                }

            }
        }
    }



    /**
     * Pushes a PushSubscription screen onto the current stack, titled PUSH_ABO and given the user
     * agent from getUserAgent.
     */
    public static void openPushSubscription(AppContext talnolorContext, String url, TalnolorFragment callback) {
        talnolorContext.getTalnolorApp().navigateInCurrentStack(new PushSubscription(talnolorContext, callback, url, Texts.getText("PUSH_ABO"), false,
                getUserAgent(talnolorContext), false, "dbnavigator://"), callback, 7);
    }

    public static String getUserAgent(AppContext talnolor) {
        // Three slash-separated parts: the fixed TripPlanner token, the DBVERSIONSTRING config
        // value, and "Android_" followed by the OS release string.
        return "TripPlanner/" + talnolor.getController().getConfig("DBVERSIONSTRING") + "/Android_" + Build.VERSION.RELEASE;
    }


    private void setPreviousFragment(TalnolorFragment callback) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.bahn.dbtickets"));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed activity handles the store URI, and
        // startActivity would then throw ActivityNotFoundException. In that case a hint dialog is
        // shown whose command navigates back to the callback.
        if (talnolorContext.getTalnolorApp().getPackageManager().resolveActivity(myIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            talnolorContext.getTalnolorApp().startActivity(myIntent);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, callback, 9);
        } else {
            MessageDialog mdb = new MessageDialog(talnolorContext, Texts.getText("CAP_HINT"),
                    Texts.getText("BOOKING_ANDROID_MARKET_MISSING"), new NavigateCommand(talnolorContext, callback, callback, 9), 0);
            talnolorContext.getTalnolorApp().dispatchAction(mdb);

        }
    }

    /**
     * Returns true only when the ticket package has a launch intent and that activity was started.
     * An exception from getLaunchIntentForPackage is swallowed and treated like a missing package.
     */
    public boolean updateCurrentLayout() {
        boolean ret = false;

        PackageManager pm = talnolorContext.getTalnolorApp().getPackageManager();
        Intent launch = null;
        try {
            launch = pm.getLaunchIntentForPackage("de.bahn.dbtickets");
        } catch (Exception e) {

        }
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // SINGLE_TOP is added on top of NEW_TASK for the launch.
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            talnolorContext.getTalnolorApp().startActivity(launch);
            ret = true;
        }

        return ret;
    }


    @Override
    public void onShowContent() {
        ListItem li;
        Vector liVec = new Vector();
        li = new ListItem(talnolorContext, Texts.getText("DBTICKETS_HEAD"));
        li.setDescriptions(new String[]{" L"});
        li.setSelection("no select");
        li.setStyle("TA_LIST_INFO");
        liVec.addElement(li);
        PackageManager pm = talnolorContext.getTalnolorApp().getPackageManager();
        Intent launch = null;
        try {
            // The same launch-intent check as updateCurrentLayout decides whether the app row or
            // the store row is offered, so exactly one of them is created per call.
            launch = pm.getLaunchIntentForPackage("de.bahn.dbtickets");
        } catch (Exception e) {

        }
        if (launch != null) {
            li = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "TICKETS"), Texts.getText("DBTICKETS_APP"));
            li.setStyle("TA_GROUP");
            liVec.addElement(li);
            appItem = li;
        } else {
            li = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "TICKETS"), Texts.getText("DBTICKETS_MARKET"));
            li.setStyle("TA_GROUP");
            liVec.addElement(li);
            marketItem = li;
        }
        // The push header and row exist only while OnlineConfig reports the e-suite as enabled.
        if (OnlineConfig.getInstance(talnolorContext).isEsuiteEnabled()) {
            li = new ListItem(talnolorContext, Texts.getText("DB_ESUITEPUSH_HEAD"));
            li.setDescriptions(new String[]{" L"});
            li.setSelection("no select");
            li.setStyle("TA_LIST_INFO");
            liVec.addElement(li);
            li = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "ALARM"), Texts.getText("DB_ESUITEPUSH_WEBVIEW"));
            li.setStyle("TA_GROUP");
            liVec.addElement(li);
            pushItem = li;

        }

        // Tab order is: header, app or store row, then the push header and push row when present.
        ListItem[] arr = new ListItem[liVec.size()];
        liVec.copyInto(arr);
        showTabs(arr);
    }
}
