/*
 * Keeps one stack of TalnolorFragment pages per named section in stacksByName, and shows the
 * current stack in one of two ways: a single content area, or, when AppHelper.busy is set in
 * onCreate, horizontally scrolling columns beside a map fragment. handleIntent turns geo and map
 * links, app deep links, shortcut and widget setup, push and stored-request intents into screens
 * on those stacks. navigate and pushFragment only enqueue runnables on a TaskQueue, and view work
 * is posted to the UI thread, often through runOnUiThreadAndWait. updateColumns, inflateContent
 * and the animation helpers share currentStackName, visibleStackCount, columnWidth, orientation
 * and columnsCollapsed.
 */
package de.talnolor.framework;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.talnolor.android.TabletContentScrollView;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.ConnectionRequestTask;
import de.talnolor.main.DetailListener;
import de.talnolor.main.FavoritesScreen;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationInfoScreen;
import de.talnolor.main.StartupResult;
import de.talnolor.main.MainMenuScreen;
import de.talnolor.main.MapLayerScreen;
import de.talnolor.main.NearbyStationsScreen;
import de.talnolor.main.NewsFeedController;
import de.talnolor.main.OnlineConfig;
import de.talnolor.main.OnlineLageplanCache;
import de.talnolor.main.PushSubscriptionScreen;
import de.talnolor.main.RequestFormScreen;
import de.talnolor.main.SettingsScreen;
import de.talnolor.main.StationBoard;
import de.talnolor.main.StopCache;
import de.talnolor.main.TrainInfoScreen;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply three methods: saveState, called from onPause; releaseResources, called from
 * onDestroy before super; and getRootMenu. Stack handling, intent dispatch and layout are all done
 * here.
 */
public abstract class TalnolorBaseApp extends ActionBarActivity implements AppContext {
    public static CachedImage sharedState;

    /**
     * Read once in onCreate from the URL_SBERLIN config entry.
     */
    private String sberlinUrl = null;
    /**
     * Created on the first addActivityResultListener call. onActivityResult forwards every result
     * to each entry in insertion order, and does nothing while this is null.
     */
    private Vector<de.talnolor.android.ActivityResultListener> activityResultListeners = null;

    /**
     * Cleared for the shortcut and widget-configuration flows in handleIntent. setupActionBar then
     * disables the drawer and uses standard action bar navigation instead of tabs or a list.
     */
    boolean navEnabled = true;

    /**
     * Only finishes this activity; other activities and the process are not touched here.
     */
    public void exit() {
        finish();
    }

    /**
     * Last orientation seen. onCreate reads it from the resources, and onConfigurationChanged
     * compares against it to decide whether the layout must be rebuilt.
     */
    private int orientation;
    /**
     * In tablet mode, the BasePage kept in content_field_map. updateColumns takes it from the
     * first BasePage that reaches the top of a stack, and after that pops further map pages off
     * the stack instead.
     */
    BasePage mapFragment;
    private TalnolorConfig settings;
    private String mainStackName;

    String currentStackName;

    /**
     * Maps a stack name such as "connection" or "favorites" to its pages, with the root at index
     * 0. In tablet mode the entry at index i lives in the column view with id 0x10000 + i.
     */
    HashMap<String, Stack<TalnolorFragment>> stacksByName = new HashMap<String, Stack<TalnolorFragment>>();

    TalnolorFragment currentFragment = null;
    /**
     * The page loadFragmentAsync was last asked to show; updateContentFragments places it into the
     * content slots.
     */
    TalnolorFragment pendingFragment = null;
    /**
     * When set, the back key and getTopFragment(false) deal with this page before looking at the
     * stacks.
     */
    TalnolorFragment overlayFragment;

    public ViewGroup contentRoot = null;
    LinearLayout contentContainer;
    private FrameLayout mapContainer;
    TabletContentScrollView contentScroll;
    private GestureDetector gestureDetector;
    private ActionHandler navHelper;
    private TaskQueue navigationQueue;
    private TaskQueue worker;
    private NavigationBar navigationBar;
    private StatusBar statusBar;
    de.talnolor.android.NavSpinnerAdapter navSpinner;
    de.talnolor.android.ActionBarTabs navSecondary;
    de.talnolor.android.NavDrawerController navDrawer;
    /**
     * Returned as is by pushFragment.
     */
    int lastResultCode;
    /**
     * When false, onKeyDown swallows the back key before any other handling; see setBackEnabled.
     */
    private boolean backEnabled = true;

    /**
     * Start and end values of the last column animation. toggleColumns collapses towards animEndX,
     * and a zero animStartX makes animateColumnsWithCallback guard against a zero-size scroll
     * view.
     */
    private float animStartX, animEndX;
    /**
     * Cleared in onDestroy. While false, onStart and onNewIntent start a StartupTask thread.
     */
    boolean initialized = false;
    private boolean busy = false;
    /**
     * Width in pixels of one column, used for column layout params and for scroll offsets; it
     * stays 0 until something else assigns it.
     */
    int columnWidth = 0;
    int navMode;
    /**
     * How many columns are shown side by side, set through setVisibleColumnsAnimated; 0 means no
     * column is shown.
     */
    int visibleStackCount = 1;
    /**
     * True while toggleColumns has slid the columns away. Back, home handling and a full reset in
     * updateColumns expand them first.
     */
    private boolean columnsCollapsed = false;
    /**
     * Set by inflateContent when a new layout is put in place, and cleared on an orientation
     * change. loadFragmentAsync uses it to drop a repeated request for the page that is already
     * pending.
     */
    public boolean inTransition = false;

    /**
     * Each listener is called once on registration and again on every onStackChanged broadcast.
     */
    List<StateChangeListener> listeners = new LinkedList<StateChangeListener>();

    /**
     * Accepts "lat,lon" with an optional "(name)" suffix, as written by locationText; any other
     * non-blank input becomes a plain name with '+' turned into spaces. Null or blank input gives
     * null, as does a matched number Float cannot parse. Coordinates become integer millionths.
     * For "52.5,13.25(Main+Station)", OriginX is 52500000 and OriginY 13250000. The URL string
     * gets X=13250000 and Y=52500000, and the saved location has origin X 13250000 and origin Y
     * 52500000.
     */
    private Location2 parseLocation(String in, String autoname) {
        // Group 12 is the optional parenthesised part and group 13 its inner text. Pattern.quote
        // keeps the brackets literal, so they add no capture groups.
        final String p2string = "(\\s*" + Pattern.quote("(") + "(.*)" + Pattern.quote(")") + ")?";
        // Groups 1 and 7 capture the two signed decimal numbers, each with up to ten digits on
        // either side of the point. Groups 2 to 5 and 8 to 11 are their parts, and group 6 is the
        // comma separator with its spaces.
        Pattern p = Pattern.compile("((-)?(\\d){1,10}(\\.)?(\\d){0,10})(\\s*,\\s*)((-)?(\\d){1,10}(\\.)?(\\d){0,10})" + p2string);

        if (in != null) {
            Matcher matcher = p.matcher(in);
            // find() is used, so the coordinates may appear anywhere in the input and surrounding
            // text is ignored.
            if (matcher.find() && matcher.group(1) != null && matcher.group(7) != null) {
                int OriginX;
                int OriginY;
                Location2 loc;

                try {
                    float lat;
                    float lon;

                    lat = Float.valueOf(matcher.group(1));
                    lon = Float.valueOf(matcher.group(7));
                    OriginX = (int) (1000000d * lat);
                    OriginY = (int) (1000000d * lon);

                    String locname = null;

                    TalnolorDateTime date = new TalnolorDateTime();

                    // With a non-blank name, a StopCache station of that name is reused as long as
                    // its type is not 3. Otherwise the auto name, date and clock are appended to
                    // the name.
                    if (matcher.group(13) != null && matcher.group(13).trim().length() > 0) {
                        locname = matcher.group(13).replace('+', ' ');

                        loc = StopCache.getStation(this, locname);

                        // a cached station that is not of type 3 is used as it is
                        if (loc != null && loc.getType() != 3) {
                            return loc;
                        }
                        locname += autoname + " " + Texts.formatDate(this, date) + " " + Texts.formatClockOf(date);
                    }

                    // Without a name, e.g. "52.5,13.25", the location is named after autoname plus
                    // the current date and clock.
                    if (locname == null) {
                        locname = autoname + " " + Texts.formatDate(this, date) + " " + Texts.formatClockOf(date);
                    }

                    // X receives the second number and Y the first, so for "lat,lon" input that is
                    // longitude then latitude.
                    String modifiedURL = String.format("A=2@O=%s@X=%d@Y=%d", locname, OriginY, OriginX);
                    loc = new Location2(locname, modifiedURL);
                } catch (NumberFormatException nf) {
                    return null;
                }

                // The location is marked type 2 and active and stored in StopCache, so a later
                // lookup by that name finds it. A NumberFormatException in this block still
                // returns the built location.
                try {
                    loc.setOriginX(OriginY);
                    loc.setOriginY(OriginX);
                    loc.setType(2);
                    loc.setActive(true);

                    StopCache.saveStation(this, loc);
                    return loc;
                } catch (NumberFormatException nf) {
                    return loc;
                }
            }
            if (in.trim().length() > 0) {
                String name = in.replace('+', ' ');
                return new Location2(name);
            }
        }
        return null;
    }

    /**
     * Reads the saddr and daddr query parameters through parseLocation, with the NAVIGATION_START
     * and NAVIGATION_TARGET texts as auto names. A missing start becomes an empty Location2 of
     * type 98, and a missing target falls back to the q parameter as a plain name. With no target
     * at all the result is null. Otherwise it is a ConnectionRequestScreen preset with start,
     * target and the current time.
     */
    private TalnolorFragment fragmentFromMapsIntent(Intent intent) {
        Uri data = intent.getData();
        String startUri = data.getQueryParameter("saddr");
        String targetUri = data.getQueryParameter("daddr");
        final String startName = Texts.getText("NAVIGATION_START");
        final String targetName = Texts.getText("NAVIGATION_TARGET");
        Location2 start = parseLocation(startUri, startName);

        if (start == null) {
            start = new Location2();
            start.setType(98);
        }

        Location2 target = parseLocation(targetUri, targetName);

        if (target == null) {
            String query = data.getQueryParameter("q");
            if (query != null) {
                String name = query.replace('+', ' ');
                target = new Location2(name);
            }
        }

        if (target != null) {
            ConnectionRequestScreen conrec = new ConnectionRequestScreen(TalnolorBaseApp.this);
            conrec.setRequest(new ConnectionRequest(start, target, new TalnolorDateTime()));
            return conrec;
        }
        return null;
    }

    /**
     * Parses the scheme-specific part as "lat,lon" with an optional "?q=..." or "?z=..." suffix,
     * after turning newlines into spaces. For "geo:52.5,13.25?q=Main+Station" the target is the
     * plain name "Main Station". For "geo:52.5,13.25", or a z suffix, it is a type 3 location at
     * those coordinates named after the NAVIGATION_TARGET text, date and clock. The start is an
     * empty type 98 location; input that does not match or fails to parse gives null.
     */
    private TalnolorFragment fragmentFromGeoIntent(Intent intent) {
        Uri data = intent.getData();
        Location2 target = null;

        System.out.println(data.toString());

        String string = data.getSchemeSpecificPart().replace('\n', ' ');

        String p1string = "((-)?(\\d){1,10}(\\.)?(\\d){0,10})";
        // Groups 1 to 11 match as in parseLocation; group 13 is the q or z letter and group 14
        // everything after the equals sign.
        String p2string = p1string + "(\\s*,\\s*)" + p1string + "(\\?([qz])=(.*))?";
        Pattern p = Pattern.compile(p2string);

        Matcher matcher = p.matcher(string);
        if (matcher.find() && matcher.group(1) != null && matcher.group(7) != null) {
            try {
                int OriginX;
                int OriginY;

                float lat;
                float lon;

                lat = Float.valueOf(matcher.group(1));
                lon = Float.valueOf(matcher.group(7));
                OriginX = (int) (1000000d * lat);
                OriginY = (int) (1000000d * lon);

                // Only q uses the query text, and in that case the parsed coordinates are not
                // used.
                if (matcher.group(13) != null && matcher.group(13).equals("q")) {
                    String query = matcher.group(14);
                    if (query != null) {
                        String name = query.replace('+', ' ');
                        target = new Location2(name);
                    }
                } else {
                    final String toText = Texts.getText("NAVIGATION_TARGET");
                    TalnolorDateTime date = new TalnolorDateTime();
                    String requestString = toText + " " + Texts.formatDate(this, date) + " " + Texts.formatClockOf(date);
                    // Same X and Y order as in parseLocation, here with A=16; unlike there, this
                    // location is not saved to StopCache.
                    String
                            modifiedURL = String.format("A=16@O=%s@X=%d@Y=%d", requestString, OriginY, OriginX);

                    target = new Location2(requestString, modifiedURL);

                    target.setOriginX(OriginY);
                    target.setOriginY(OriginX);
                    target.setType(3);
                    target.setActive(true);
                }
            } catch (NumberFormatException nf) {
                /* skip this */
            }
        }

        if (target != null) {
            ConnectionRequestScreen conrec = new ConnectionRequestScreen(TalnolorBaseApp.this);

            Location2 start = new Location2();
            start.setType(98);
            conrec.setRequest(new ConnectionRequest(start, target, new TalnolorDateTime()));
            return conrec;
        }
        return null;
    }

    public TalnolorFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW and returns false. If no app can handle
     * it, startActivity throws ActivityNotFoundException to the caller.
     */
    public final boolean openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        return false;
    }

    /**
     * Check if the current thread is also the main application thread
     */
    private boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Execute Runnable and wait until it has finished
     */
    public void runOnUiThreadAndWait(final Runnable r) {
        // On the main thread the runnable runs inline, because waiting here for a posted task
        // would block the very thread that has to run it.
        if (isOnMainThread()) {
            r.run();
        } else {
            RunAndNotifyRunnable wrapperRunnable = new RunAndNotifyRunnable(this, r);

            // The monitor is taken before posting, so the UI thread can only notify the wrapper
            // once this thread is inside wait(). The wait ends on that notify, after 4000 ms, or
            // on an interrupt. The caller then continues whether or not the runnable has finished.
            synchronized (wrapperRunnable) {
                runOnUiThread(wrapperRunnable);
                try {
                    wrapperRunnable.wait(4000); // wait at most 4 seconds, so we don't deadlock
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Builds the text used in map links: null gives an empty string and type 2 just its name.
     * Other types give "lat,lon" from origin Y and X in millionths, but only when both are
     * non-zero. Then comes "(name)", with brackets in the name turned into spaces so parseLocation
     * can read the suffix back. Origin Y 52500000, origin X 13250000 and name "Main Station" yield
     * "52.5,13.25(Main Station)".
     */
    private String locationText(Location2 loc) {
        String retval;

        if (loc == null)
            retval = "";
        else if (loc.getType() == 2) {
            retval = loc.getName();
        } else {
            StringBuilder sb = new StringBuilder();

            if (loc.getOriginX() != 0 && loc.getOriginY() != 0) {
                sb.append(loc.getOriginY() / 1000000d);
                sb.append(",");
                sb.append(loc.getOriginX() / 1000000d);
            }
            if (loc.getName() != null && loc.getName().trim().length() > 0) {
                sb.append("(");
                sb.append(loc.getName().replace("(", " ").replace(")", " "));
                sb.append(")");
            }
            retval = sb.toString();
        }
        return retval;
    }

    /**
     * Marks both ends active and saves them to StopCache, then opens a Google Maps directions URL
     * with their locationText as saddr and daddr. A true bicycle flag appends "&dirflg=w". The
     * texts go in without URL encoding before Uri.parse.
     */
    public void openGoogleMapsRoute(Location2 start, Location2 target, Boolean bicycle) {
        String from;
        String to;

        if (start != null) {
            start.setActive(true);
            StopCache.saveStation(this, start);
        }

        if (target != null) {
            target.setActive(true);
            StopCache.saveStation(this, target);
        }

        from = locationText(start);

        to = locationText(target);

        String t = "";
        if (bicycle)
            t = "&dirflg=w";

        Uri link = Uri.parse(String.format("http://maps.google.com/maps?f=d&saddr=%s&daddr=%s%s", from, to, t));

        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        startActivity(intent);
    }

    /**
     * Listeners stay registered until removed; adding the same listener twice makes it receive
     * each result twice.
     */
    public void addActivityResultListener(de.talnolor.android.ActivityResultListener listener) {
        if (activityResultListeners == null)
            activityResultListeners = new Vector<de.talnolor.android.ActivityResultListener>();
        activityResultListeners.add(listener);
    }

    public void removeActivityResultListener(de.talnolor.android.ActivityResultListener listener) {
        if (activityResultListeners != null)
            activityResultListeners.remove(listener);
    }

    /**
     * Dispatches the activity's current intent and returns true when it opened or queued a screen.
     * Intents with a data URI are handled by scheme or host. Otherwise the action is matched
     * against shortcut, widget, push and show-section actions, and anything else is checked for
     * stored request extras. Handled parts are removed from the intent (data nulled, action or
     * extras removed), so a later call for the same intent does not repeat them.
     */
    public boolean handleIntent() {
        Intent intent = getIntent();

        // An intent without an action is ignored, even when it carries a data URI.
        if (intent == null || intent.getAction() == null)
            return false;

        String action = intent.getAction();

        // handle some special intents
        Uri intent_uri = intent.getData();
        if (intent_uri != null) {
            // geo URIs are checked first. For other URIs the host decides, so a map-site link of
            // any scheme takes the map-link path.
            if (intent_uri.getScheme().equals("geo")) {
                TalnolorFragment fragment = fragmentFromGeoIntent(intent);
                // The data is cleared whether or not a target could be parsed. A null fragment
                // falls through to the return false below without dropping the intent.
                intent.setData(null);

                if (fragment != null) {
                    navigateTo(fragment, null, "connection", 12);
                    return true;
                }
            } else if (intent_uri.getHost().equals("maps.google.com")) {
                TalnolorFragment fragment = fragmentFromMapsIntent(intent);

                intent.setData(null);

                if (fragment != null) {
                    navigateTo(fragment, null, "connection", 12);
                    return true;
                }
            } else if (intent_uri.getScheme().equals("dbnavigator") && intent_uri.getHost().equals("conrec")) {
                ConnectionRequest req;

                try {
                    String[] values = TalnolorUtils.split(intent_uri.getEncodedQuery(), "&");
                    String vh = null;

                    for (int i = 0; i < values.length; i++) {
                        if (values[i].startsWith("VH=")) {
                            vh = values[i].substring(3);
                        }
                    }

                    // A missing VH value is turned into an exception so it takes the same failure
                    // path as a decode or parse error.
                    if (vh == null)
                        throw new Exception();

                    vh = ConfigResolver.decode(vh);
                    req = ConnectionRequestTask.parseSavedConnection(vh);
                } catch (Exception x) {
                    // Dropping the intent makes any later handleIntent call return false at once.
                    setIntent(null);
                    return false;
                }

                ConnectionRequestScreen sc = new ConnectionRequestScreen(this);
                // The screen is pushed first and the search is started against it, with the same
                // stack name.
                pushFragment(sc, null, "connection", 12);
                ConnectionRequestTask.startConnectionSearch(this, req, sc, null, "connection");

                intent.setData(null);
                return true;
            } else {
                // Any other URI goes to DeepLinkHandler and its result is returned as is; the
                // intent data is left in place.
                return de.talnolor.android.DeepLinkHandler.handleDeepLink(this, intent.getData());
            }
            return false;
        } else if ("android.intent.action.CREATE_SHORTCUT".equals(action)) {
            // In tablet mode the shortcut picker gets a single column and is shown directly
            // through showFragment instead of the navigation queue.
            if (AppHelper.busy) {
                maxColumns = 1;
            }
            navEnabled = false;
            intent.setAction(null);
            // The result is preset to RESULT_CANCELED before the picker opens; only a later
            // setResult call can replace it.
            setResult(RESULT_CANCELED);
            TalnolorFragment favorites = new FavoritesScreen(this, -1, 2, null);
            if (AppHelper.busy) {
                showFragment(favorites);
            } else {
                navigateTo(favorites, null, "favorites", 12);
            }
            return true;
        } else if ("android.appwidget.action.APPWIDGET_CONFIGURE".equals(action)) {
            if (AppHelper.busy) {
                maxColumns = 1;
            }
            navEnabled = false;
            Bundle extras = intent.getExtras();
            // The widget id defaults to INVALID_APPWIDGET_ID when the intent has no extras, and
            // the cancelled result carries this id back.
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            if (extras != null) {
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_CANCELED, resultValue);
            intent.setAction(null);
            // Below SDK version 7 the favorites screen is built without a WidgetSetupCallback and
            // always goes through navigateTo. From 7 on, the callback receives the intent's
            // extras.
            if (AppHelper.getSdkVersion() < 7) {
                navigateTo(new FavoritesScreen(this, -2, 2, null, null), null, "favorites", 12);
                return true;
            } else {
                // Android 2.1 or above
                Bundle dummy = intent.getExtras();
                TalnolorFragment favorites = new FavoritesScreen(this, -2, 2, null, new WidgetSetupCallback(this, dummy));
                if (AppHelper.busy) {
                    showFragment(favorites);
                } else {
                    navigateTo(favorites, null, "favorites", 12);
                }
                return true;
            }
        } else if ("de.talnolor.android.PUSH_NOTIFICATION".equals(action)) {
            if (AppHelper.busy) {
                maxColumns = 2;
            }
            // The subscription id from the "sid" extra is loaded right after the push screen is
            // queued.
            String sid = intent.getStringExtra("sid");
            PushSubscriptionScreen pss = new PushSubscriptionScreen(this, null);
            navigateTo(pss, null, "push", 12);
            pss.startLoad(sid);
            return true;
        } else if ("de.talnolor.android.ACTION_SHOW_CONNECTION".equals(action)) {
            // These show actions only switch to a section through openStackLater, which blocks
            // until the UI thread has run it or the wait times out.
            openStackLater("connection");
            return true;
        } else if ("de.talnolor.android.ACTION_SHOW_FAVORITES".equals(action)) {
            openStackLater("favorites");
            return true;
        } else if ("de.talnolor.android.ACTION_SHOW_NEARBY".equals(action)) {
            Location2 loc = new Location2();
            loc.setType(98);
            openStackLater("location");
            return true;
        } else if ("de.talnolor.android.ACTION_SHOW_STATIONBOARD".equals(action)) {
            openStackLater("departure");
            return true;
        } else {
            Bundle extra = intent.getExtras();

            if (extra != null) {
                // Source 2 opens a connection request and source 1 a departure form. Other values
                // consume the extras without opening anything. Unless the "de.talnolor.android.time"
                // extra is false, the request time is reset to now.
                int source = extra.getInt("de.talnolor.android.source");
                String data = extra.getString("de.talnolor.android.requestdata");

                if (data != null) {
                    // The request is rebuilt from the serialized string in the requestdata extra.
                    ConnectionRequest request = new ConnectionRequest(TalnolorUtils.toBytes(data));

                    if (intent.getBooleanExtra("de.talnolor.android.time", true))
                        request.setRequestTime(new TalnolorDateTime());
                    // With the search extra true, the form is pushed and the search started at
                    // once; otherwise navigateTo only shows the prefilled form.
                    boolean execute = intent.getBooleanExtra("de.talnolor.android.search", false);
                    if (source == 2) {
                        if (AppHelper.busy) {
                            maxColumns = 2;
                        }
                        ConnectionRequestScreen conRec = new ConnectionRequestScreen(TalnolorBaseApp.this);
                        conRec.setRequest(request);
                        if (execute) {
                            pushFragment(conRec, null, "connection", 12);
                            ConnectionRequestTask.startConnectionSearch(TalnolorBaseApp.this, request, conRec, null, "connection");
                        } else {
                            navigateTo(conRec, null, "connection", 12);
                        }
                    } else if (source == 1) {
                        if (AppHelper.busy) {
                            maxColumns = 2;
                        }
                        RequestFormScreen depRec = new RequestFormScreen(TalnolorBaseApp.this, null);
                        depRec.applyRequest(request);
                        depRec.setDateFilter(request.getRequestTime());
                        if (execute) {
                            pushFragment(depRec, null, "departure", 12);
                            ConnectionRequestTask.startConnectionSearch(TalnolorBaseApp.this, request, depRec, null, "departure");
                        } else {
                            navigateTo(depRec, null, "departure", 12);
                        }
                    }

                    // Removing the four extras keeps a later call from replaying the same request.
                    // This also happens for sources other than 1 and 2.
                    intent.removeExtra("de.talnolor.android.source");
                    intent.removeExtra("de.talnolor.android.requestdata");
                    intent.removeExtra("de.talnolor.android.time");
                    intent.removeExtra("de.talnolor.android.search");

                    return true;
                }
            }
        }
        // Reached when no branch opened anything, including extras without request data.
        setIntent(null);
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // requestWindowFeature has to be called before any content view is set. inflateContent
        // calls setContentView later, so this order must be kept.
        super.onCreate(bundle);

        // enable progress indicator
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // set theme
        setTheme(R.style.TalnolorTheme);

        g().h();

        // initial configuration load
        getController();

        // load sections, main stack
        currentStackName = getMainStackName();

        // initialize the online configuration caches
        OnlineConfig.getInstance(this);
        OnlineLageplanCache.getInstance(this);

        // These system properties are process-wide. With http.keepAlive set to false, the
        // platform's HTTP connections are closed after each request instead of being reused.
        System.setProperty("microedition.platform", Build.MODEL);
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("microedition.configuration", "1.1");

        // disable HTTP keep-alive
        System.setProperty("http.keepAlive", "false");

        // load orientation
        orientation = getResources().getConfiguration().orientation;

        sberlinUrl = getController().getConfig("URL_SBERLIN");

        // see if we have a nav mode, might be a spinner
        navMode = AppHelper.getNavMode(this);

        // Tablet mode needs both the TABLET_ENABLED config value "1" and the haf_screen_type
        // string resource reading "tablet". The result goes into the static AppHelper.busy that
        // the rest of this class checks.
        boolean tabletEnabled = "1".equals(getController().getConfig("TABLET_ENABLED"));

        // decide which type of application we want based on the configuration
        if (!tabletEnabled) {
            AppHelper.busy = false;
        } else {
            AppHelper.busy = getResources().getString(R.string.haf_screen_type).equals("tablet");
        }

        // This detector sees every touch first, through dispatchTouchEvent.
        gestureDetector = new GestureDetector(this, new FlingListener(this));
    }

    @Override
    protected void onStart() {
        // Styles are applied on every start, while the StartupTask thread runs only until
        // initialized becomes true. onNewIntent starts the same task if an intent arrives before
        // that.
        super.onStart();

        // start the initialization procedure, but only if we are not initialized
        if (!initialized)
            new Thread(new StartupTask(this)).start();

        Styles.applyStyles(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Below SDK 11 the activity is forced into portrait on every resume.
        if (AppHelper.getSdkVersion() < 11 && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (navDrawer != null)
            navDrawer.refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // saveState runs on every pause, before the light sensor is stopped.
        saveState();

        // stop the light sensor
        de.talnolor.android.LightSensor.getInstance(this).stopListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public abstract void saveState();

    /**
     * Nothing is written to the bundle and super is not called, so the framework keeps no saved
     * view or fragment state for this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        // initialized is cleared before the subclass releases its resources.
        initialized = false;

        releaseResources();
        super.onDestroy();
    }

    public abstract void releaseResources();

    @Override
    public void onNewIntent(Intent newIntent) {
        // The new intent replaces the current one so that handleIntent, which reads getIntent(),
        // sees it. Before initialization the startup task is started instead.
        setIntent(newIntent);
        if (!initialized) {
            new Thread(new StartupTask(this)).start();
        } else {
            handleIntent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An index loop over the Vector, so a listener added during dispatch is still reached in
        // the same pass.
        if (activityResultListeners != null) {
            for (int i = 0; i < activityResultListeners.size(); i++) {
                activityResultListeners.elementAt(i).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The drawer gets the item first. The home item toggles the drawer and then does one of three
     * things: expands hidden columns, resets every stack and reopens the main one when USE_MODULES
     * is "1", or reopens the current stack. It is not consumed, so fragments still see it. In
     * tablet mode the map fragment is asked first, then each stack entry from top down whose m()
     * is true, and the first a(item) returning true wins; on a phone only the current fragment is
     * asked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the navigation drawer needs to handle some things
        if (navDrawer.handleOption(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            navDrawer.toggleDrawer();

            if (AppHelper.busy && stacksByName.get(currentStackName).size() > visibleStackCount) {
                expandColumns();
            } else if ("1".equals(this.getController().getConfig("USE_MODULES"))) {
                // Clearing stacksByName drops every section's history, so the main stack restarts
                // from its root screen.
                stacksByName.clear();
                openStackLater(getMainStackName());
            } else {
                openStackLater(getCurrentStackName());
            }
        }

        // Tablet mode, or a phone with no current fragment, never reaches the getCurrentFragment()
        // call below.
        if (AppHelper.busy || getCurrentFragment() == null) {
            if (AppHelper.busy && stacksByName.get(currentStackName) != null) {
                if (mapFragment != null && mapFragment.a(item))
                    return true;

                Stack<TalnolorFragment> s = stacksByName.get(currentStackName);
                for (int i = s.size() - 1; i>=0; i--) {
                    TalnolorFragment f = s.get(i);
                    if (f.m() && f.a(item))
                        return true;
                }
            }
            return false;
        }

        return getCurrentFragment().a(item);
    }

    /**
     * Brings back columns hidden by toggleColumns. Of the first visibleStackCount stack entries,
     * those whose m() is false are put into their columns, with id 0x10000 + index. For example,
     * entry 1 goes into 0x10001, its menu into 0x10101 and a tab page into 0x10201. The view then
     * scrolls back to the left edge, with a BackPressHandler waiting for offset 0.
     */
    private void expandColumns() {
        if (columnsCollapsed) {
            toggleColumns();
        }
        // the current stack has more fragments than there are currently open
        android.support.v4.app.aa fm = this.f();
        android.support.v4.app.ap ft = fm.a();
        int i;

        for (i = 0; i < visibleStackCount; i++) {
            TalnolorFragment fragment = stacksByName.get(currentStackName).get(i);
            // if this fragment is not attached yet
            if (!fragment.m()) {
                addColumnFragment(fragment, 0x10000 + i, ft);
            }
        }

        ft.b();
        fm.b();

        contentScroll.setScrollDoneListener(new BackPressHandler(this), 0);
        contentScroll.scrollToDelayed(0, 0, true);
    }

    /**
     * In tablet mode the menu is rebuilt on each call. Every stack entry whose m() is true adds
     * its items, top entry first, and the map fragment comes last; a missing stack leaves the menu
     * empty. On a phone the current fragment's populateMenu result decides whether the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = true;

        if (AppHelper.busy) {
            menu.clear();
            Stack<TalnolorFragment> s = stacksByName.get(currentStackName);
            if (s == null)
                return ret;

            for(int i = s.size() - 1; i>=0; i--) {
                TalnolorFragment f = s.get(i);
                if (f.m())
                    f.populateMenu(this, menu);
            }
            if (mapFragment != null) {
                mapFragment.populateMenu(this, menu);
            }
        } else {
            if (getCurrentFragment() != null)
                ret = getCurrentFragment().populateMenu(this, menu);
        }
        return ret;
    }

    /**
     * Read once from the MAIN_STACK config value and cached; a missing value means "connection".
     */
    public String getMainStackName() {
        if (mainStackName == null) {
            mainStackName = getController().getConfig("MAIN_STACK");
            mainStackName = mainStackName == null ? "connection" : mainStackName;
        }
        return mainStackName;
    }

    /**
     * Only a real orientation change rebuilds the layout. inTransition is cleared so the next load
     * inflates fresh content, the current stack is refreshed, and its top is shown again with flag
     * 9 unless an overlay is open. The current fragment always receives the new configuration. In
     * tablet mode the column views are cleared after an orientation change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // allow the NavDrawerController to restructure the layout
        if (navDrawer != null) {
            navDrawer.onConfigChanged(newConfig);
        }

        boolean reloadRequired;
        int oldOrientation = orientation;

        // check if the orientation has actually changed
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            reloadRequired = true;
        } else {
            reloadRequired = false;
        }

        if (reloadRequired) {
            inTransition = false;
            refreshCurrentStack();

            // getTopFragment(false) returns the overlay whenever one is set, so with no overlay it
            // returns the stack top here.
            if (getOverlayFragment() == null && getTopFragment(false) != null) {
                navigateInCurrentStack(getTopFragment(false), null, 9);
            }
        }

        if (getCurrentFragment() != null)
            getCurrentFragment().onConfigurationChanged(newConfig);

        if (AppHelper.busy && oldOrientation != orientation) {
            clearColumns();
        }
    }

    /**
     * Shared by all notifyFragments calls, not kept per call. A ConcurrentModificationException
     * while the flag is clear sets it and retries; one while it is set clears it and gives up.
     */
    private boolean retrying = false;

    /**
     * Tells every entry of the current stack whose m() is true, and that entry's menu delegate,
     * that src was attached; in tablet mode the map fragment is told too. The current stack must
     * exist in stacksByName.
     */
    public void notifyFragments(TalnolorFragment src) {
        // in case of an exception - called when modifying the stack when iterating it with the for loop -
        // we try to run the notifyFragments method again (we try only once)
        try {
            for (TalnolorFragment f : stacksByName.get(currentStackName)) {
                if (f.m()) {
                    f.onChildAttached(src);
                    if (f.getMenuDelegate() != null) {
                        f.getMenuDelegate().onChildAttached(src);
                    }
                }
            }
            if (AppHelper.busy && this.getMapFragment() != null) {
                getMapFragment().onChildAttached(src);
            }
        } catch (ConcurrentModificationException e) {
            if (retrying) {
                retrying = false;
            } else {
                retrying = true;
                notifyFragments(src);
            }
        }
    }

    /**
     * Back is handled in a fixed order, and each step consumes the key: an open overlay (then
     * dropped), an open drawer, a map showing bitmaps, a visible info panel on phones, collapsed
     * columns in tablet mode, and finally the current page's pending item. Only when none applies,
     * or there is no current fragment, does the default handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // if back is not available and back pressed, tell the system
        // that it has already been handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && !backEnabled)
            return true;

        // check for backs
        TalnolorFragment page = getCurrentFragment();
        if (page != null && keyCode == KeyEvent.KEYCODE_BACK) {
            // The overlay is forgotten even when dispatchPendingItem returns false, and that false
            // is returned, so the key counts as not consumed.
            if (overlayFragment != null) {
                boolean ret = overlayFragment.dispatchPendingItem();
                overlayFragment = null;
                return ret;
            }

            // if the navigation drawer is open, any numbers of back presses shall merely hide it
            if (navDrawer != null && navDrawer.isDrawerOpen()) {
                navDrawer.toggleDrawer();
                return true;
            }

            // special handing for map
            if (!AppHelper.busy && getCurrentFragment() instanceof BasePage && ((BasePage) getCurrentFragment()).loadMapBitmaps()) {
                ((BasePage) getCurrentFragment()).releaseMap();
                return true;
            } else if (AppHelper.busy && this.getMapFragment().loadMapBitmaps()) {
                this.getMapFragment().releaseMap();
                return true;

            }

            // special handling for the info panel
            if ((!AppHelper.busy && getCurrentFragment() instanceof BasePage) && ((BasePage)getCurrentFragment()).isInfoPanelVisible()) {
                ((BasePage)getCurrentFragment()).hideInfoPanel();
                return true;
            }

            if (AppHelper.busy && columnsCollapsed) {
                toggleColumns();
                return true;
            }
            if (page.dispatchPendingItem()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public TalnolorConfig getController() {
        // Created on first use; onCreate calls this early, so later code finds the config already
        // loaded.
        if (settings == null)
            settings = TalnolorConfig.create(this);
        return settings;
    }

    public TalnolorFragment getOverlayFragment() {
        return overlayFragment;
    }

    /**
     * Each stack other than the current one is truncated at its first BasePage, which removes that
     * page and everything above it; e.g. [A, B, map, C] becomes [A, B]. Stacks without a BasePage
     * keep all entries.
     */
    public void trimStacksBeforeMap() {
        // cut every stack except the current one off at its first map page
        for (Map.Entry<String, Stack<TalnolorFragment>> s : stacksByName.entrySet()) {
            Stack<TalnolorFragment> fs = s.getValue();

            // skip the current stack
            if (s.getKey().equals(currentStackName))
                continue;

            for (int i = 0; i < fs.size(); i++) {
                TalnolorFragment frag = fs.elementAt(i);
                if (frag instanceof BasePage) {
                    fs.setSize(i);
                    break;
                }
            }
        }
    }

    /**
     * Forwards to navigate with a null stack name and pop set.
     */
    public void navigateInCurrentStack(TalnolorFragment newFragment, TalnolorFragment oldFragment, int refreshBackFlag) {
        navigate(newFragment, oldFragment, null, refreshBackFlag, true);
    }

    /**
     * A menu proxy is resolved to its parent content, and then to that fragment's previous
     * fragment if it has one. Navigation always runs through the navigation queue.
     */
    public void navigate(TalnolorFragment page, TalnolorFragment parent, String stack, int refreshBackFlag, boolean pop) {
        // allow the menu proxy to be passed rather than to manually resolve it
        if (page != null && page.getParentContent() != null)
            page = page.getParentContent();
        if (parent != null && parent.getParentContent() != null)
            parent = parent.getParentContent();

        // allow the given view to point to the topmost fragment. this solves problems when updating view
        // pages to point to the correct containing tab fragment.
        TalnolorFragment realParent = parent;
        TalnolorFragment realPage = page;

        if (parent != null && parent.getPreviousFragment() != null)
            realParent = parent.getPreviousFragment();
        if (page != null && page.getPreviousFragment() != null)
            realPage = page.getPreviousFragment();

        // The runnable is only queued, so the stacks are unchanged when navigate returns.
        // NavigateRunnable receives stack, page, parent, flag and pop in that order.
        getNavigationQueue().enqueue(new NavigateRunnable(this, stack, realPage, realParent, refreshBackFlag, pop));
    }

    /**
     * Passing false returns overlayFragment whenever one is set. Passing true, or having no
     * overlay, gives the top of the current stack, or null when that stack is missing or empty.
     */
    public TalnolorFragment getTopFragment(boolean includeOverlay) {
        if (!includeOverlay && overlayFragment != null)
            return overlayFragment;
        if (stacksByName != null && currentStackName != null && stacksByName.get(currentStackName) != null && !stacksByName.get(currentStackName).isEmpty()) {
            return stacksByName.get(currentStackName).peek();
        }
        return null;
    }

    public String getCurrentStackName() {
        return currentStackName;
    }

    /**
     * The push runs through the navigation queue, one request at a time. The returned
     * lastResultCode is the one this push left behind.
     */
    public int pushFragment(TalnolorFragment pop, TalnolorFragment push, String stack, int refreshFlag) {
        // allow the menu proxy to be passed rather than to manually resolve it
        if (pop != null && pop.getParentContent() != null)
            pop = pop.getParentContent();
        if (push != null && push.getParentContent() != null)
            push = push.getParentContent();

        // allow the given view to point to the topmost fragment. this solves problems when updating view
        // pages to point to the correct containing tab fragment.
        TalnolorFragment realPop = pop;
        TalnolorFragment realPush = push;

        if (pop != null && pop.getPreviousFragment() != null)
            realPop = pop.getPreviousFragment();
        if (push != null && push.getPreviousFragment() != null)
            realPush = push.getPreviousFragment();

        // The runnable receives the second argument before the first; callers in this class pass
        // the new screen first and null second. The returned lastResultCode is read right after
        // queueing.
        getNavigationQueue().enqueue(new PushScreenRunnable(this, stack, realPush, realPop, refreshFlag));
        return lastResultCode;
    }

    /**
     * Same as navigate with pop set and the given stack name.
     */
    public void navigateTo(TalnolorFragment next, TalnolorFragment previous, String stack, int refreshFlag) {
        navigate(next, previous, stack, refreshFlag, true);
    }

    public abstract StartupResult getRootMenu();

    /**
     * Pushes the root screen for a section name onto that section's stack, always with flag 12; an
     * unknown name throws IllegalArgumentException. Some roots depend on config or mode. departure
     * picks StationBoard when anabRequestResponseCombined is set. location shows a LoadingPage
     * when locShowMapBottom is set. favorites is a single list in tablet mode but a three-tab
     * TabFragmentPage on phones.
     */
    final void openStack(final String stack) {
        if ("main".equals(stack)) {
            pushFragment(new MainMenuScreen(this), null, "main", 12);
        } else if ("connection".equals(stack)) {
            pushFragment(new ConnectionRequestScreen(this), null, "connection", 12);
        } else if ("departure".equals(stack)) {
            if (getController().anabRequestResponseCombined())
                pushFragment(new StationBoard(this, null, null), null, "departure", 12);
            else
                pushFragment(new RequestFormScreen(this, null), null, "departure", 12);
        } else if ("location".equals(stack)) {
            if (getController().locShowMapBottom())
                pushFragment(new LoadingPage(this, null), null, "location", 12);
            else {
                // Without the map-bottom option the page starts from an empty type 98 location: a
                // NearbyStationsScreen in tablet mode, a LocationInfoScreen otherwise.
                final Location2 loc = new Location2();
                loc.setType(98);

                TalnolorFragment page;
                if (AppHelper.busy) {
                    page = new NearbyStationsScreen(this, loc, null);
                } else {
                    page = LocationInfoScreen.createLocationScreen(this, loc, null);
                }
                pushFragment(page, null, "location", 12);
            }
        } else if ("networkmaps".equals(stack)) {
            pushFragment(new MapLayerScreen(this, null), null, "networkmaps", 12);
        } else if ("settings".equals(stack)) {
            pushFragment(new SettingsScreen(this, null), null, "settings", 12);
        } else if ("favorites".equals(stack)) {
            if (AppHelper.busy) {
                pushFragment(new FavoritesScreen(this, 0, 2, null), null, "favorites", 12);
            } else {
                FavoritesScreen obj1 = new FavoritesScreen(this, 3, 2, null);
                FavoritesScreen obj2 = new FavoritesScreen(this, 1, 2, null);
                FavoritesScreen obj3 = new FavoritesScreen(this, 2, 2, null);

                // The three tab pages are paired by index with the LOC_TITLE, OV_SHORT and
                // ANAB_TITLE texts.
                FavoritesScreen[] objList = new FavoritesScreen[] { obj1, obj2, obj3 };
                String[] titleList = new String[] {
                        Texts.getText("LOC_TITLE"),
                        Texts.getText("OV_SHORT"),
                        Texts.getText("ANAB_TITLE")
                };

                TabFragmentPage tabPage = new TabFragmentPage(this, objList, titleList);
                tabPage.setTitle(Texts.getText("FAVORITEN"));
                pushFragment(tabPage, null, "favorites", 12);
            }
        } else if ("tickets".equals(stack)) {
            pushFragment(new TicketsMenu(this, null), null, "tickets", 12);
        } else if ("push".equals(stack)) {
            pushFragment(new PushSubscriptionScreen(this, null), null, "push", 12);
        } else if ("news".equals(stack)) {
            pushFragment(new NewsFeedController(this, null), null, "news", 12);
        } else if ("home".equals(stack)) {
            pushFragment(new ChildFragment(this, null), null, "home", 12);
        } else if ("trainsearch".equals(stack)) {
            pushFragment(new DetailListener(this, null), null, "trainsearch", 12);
        } else if ("trainsearch_livemap".equals(stack)) {
            pushFragment(new TrainSearchPage(this, null), null, "trainsearch_livemap", 12);
        } else if ("my_train".equals(stack)) {
            pushFragment(new TrainInfoScreen(this, null), null, "my_train", 12);
        } else if ("mobilitymap".equals(stack)) {
            // The mobility map root is a BasePage. In tablet mode updateColumns makes it the map
            // fragment when none exists yet.
            BasePage page = new BasePage(this, null);
            page.applyLocation(null, 0);
            page.setCompactMode(true);
            pushFragment(page, null, "mobilitymap", 12);
        } else if ("networkmaps".equals(stack)) {
            pushFragment(new MapLayerScreen(this, null), null, "networkmaps", 12);
        } else {
            throw new IllegalArgumentException("no such stack: " + stack);
        }
    }

    /**
     * Unlike openStack, this may be called from any thread. It runs OpenScreenRunnable on the UI
     * thread and waits for it, up to runOnUiThreadAndWait's time limit.
     */
    public void openStackLater(String stackName) {
        runOnUiThreadAndWait(new OpenScreenRunnable(this, stackName));
    }

    /**
     * Entry 0 is the stack's root; null for an unknown or empty stack.
     */
    public TalnolorFragment getFirstFragmentOfStack(String stackName) {
        if (stacksByName.containsKey(stackName) && !stacksByName.get(stackName).isEmpty()) {
            return stacksByName.get(stackName).get(0);
        }
        return null;
    }

    /**
     * Same entry as peek() on the stack, but null instead of an exception when the stack is
     * missing or empty.
     */
    public TalnolorFragment getTopFragmentOfStack(String stackName) {
        if (stacksByName.containsKey(stackName) && !stacksByName.get(stackName).isEmpty()) {
            Stack<TalnolorFragment> fragmentStack = stacksByName.get(stackName);
            return fragmentStack.get(fragmentStack.size() - 1);
        }
        return null;
    }

    /**
     * Blocks the calling thread until ShowDialogRunnable has run or the wait in
     * runOnUiThreadAndWait times out.
     */
    public void dispatchAction(DialogContent dlg) {
        runOnUiThreadAndWait(new ShowDialogRunnable(this, dlg));
    }

    /**
     * Shows p through ShowScreenRunnable, blocking the same way as dispatchAction.
     */
    public void showFragment(TalnolorFragment p) {
        runOnUiThreadAndWait(new ShowScreenRunnable(this, p));
    }

    public void setNavEnabled(boolean b) {
        navEnabled = b;
    }

    /**
     * The work still happens on a new thread through loadFragmentAsync, without a transition.
     */
    void loadFragment(TalnolorFragment page, int flags) {
        loadFragmentAsync(page, flags, false);
    }

    /**
     * Records page as pendingFragment and starts a thread running PostOnUiRunnable with the
     * transition and load flags. A second request for the page already pending is dropped while
     * inTransition is true. Any other page replaces the pending one.
     */
    void loadFragmentAsync(TalnolorFragment page, int flags, boolean transition) {
        if (page == pendingFragment && inTransition)
            return;

        pendingFragment = page;
        new Thread(new PostOnUiRunnable(this, transition, flags)).start();
    }

    /**
     * Removes the fragments of every column, including their menu and tab slots, in one ft batch,
     * then all column views. This leaves contentContainer empty, so rebuildColumns can number
     * columns from 0x10000 again.
     */
    private void clearColumns() {
        final android.support.v4.app.aa fm = this.f();
        android.support.v4.app.ap ft;

        // remove all fragments
        ft = fm.a();
        ft.a();

        // The child count is read before any view is removed, so every column id from 0x10000
        // upward is covered.
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            removeColumnFragments(0x10000 + i, ft);
        }

        ft.c();
        fm.b();

        contentContainer.removeAllViews();
    }

    /**
     * Expects an empty contentContainer, since column ids come from the child count. It creates
     * one column view per stack entry, then fills only the last visibleStackCount of them. With
     * four entries and two visible, columns 0x10000 to 0x10003 exist, and entries 3 and 2 go into
     * 0x10003 and 0x10002.
     */
    private void rebuildColumns() {
        final android.support.v4.app.aa fm = this.f();
        android.support.v4.app.ap ft = fm.a();

        ft.a();

        Stack<TalnolorFragment> s = stacksByName.get(currentStackName);

        // create all the columns
        for (int i = 0; i < s.size(); i++) {
            int visibleId = 0x10000 + contentContainer.getChildCount();
            View column = this.createColumnView(s.get(i), visibleId);

            contentContainer.addView(column);
        }

        int max = contentContainer.getChildCount() - 1;

        // add max number of visible fragments to their containers
        for (int i = 0; i < visibleStackCount; i++) {
            // Stops early when there are fewer columns than visibleStackCount.
            if (max - i < 0)
                break;
            addColumnFragment(s.get(max - i), 0x10000 + max - i, ft);
        }

        ft.c();
        fm.b();
    }

    /**
     * A page with a menu delegate gets a vertical column of columnWidth holding its content frame
     * (visibleId), a menu frame (visibleId + 0x100) and, for a TabFragmentPage delegate, a tab
     * frame (visibleId + 0x200). Any other page gets a single frame of columnWidth. These offsets
     * must match addColumnFragment and removeColumnFragments.
     */
    private View createColumnView(TalnolorFragment f, int visibleId) {
        ViewGroup v = new FrameLayout(this);
        v.setId(visibleId);

        // special handling for the tablet menu setup
        if (f != null && f.getMenuDelegate() != null) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundResource(R.drawable.haf_tablet_divider);
            layout.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            layout.addView(v);

            FrameLayout menuLayout = new FrameLayout(this);
            menuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            menuLayout.setId(visibleId + 0x100);

            // allocate space for the page switcher here
            layout.addView(menuLayout);

            // special handling for TabFragmentPage, because we need to allocate two view ids
            if (f.getMenuDelegate() instanceof TabFragmentPage) {
                FrameLayout tabLayout = new FrameLayout(this);
                tabLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tabLayout.setId(visibleId + 0x200);

                // we need another container for the tab view
                layout.addView(tabLayout);
            }

            return layout;
        } else {
            v.setBackgroundResource(R.drawable.haf_tablet_divider);
            v.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            return v;
        }
    }

    /**
     * Keeps the first visibleStackCount columns and drops the rest. With four columns and an
     * argument of 2, the fragments of 0x10002 and 0x10003 are removed, then views 2 and 3. With no
     * more columns than the argument nothing happens. The parameter shadows the field of the same
     * name.
     */
    void removeColumnsFrom(int visibleStackCount) {
        // if the stack has more pushed than actually visible, we need to pop a few elements
        if (contentContainer.getChildCount() >= visibleStackCount + 1) {
            // get a new transaction and open it
            android.support.v4.app.aa fm = this.f();
            android.support.v4.app.ap ft = fm.a();
            ft.a();

            // remove fragments from stack
            for (int i = visibleStackCount; i < contentContainer.getChildCount(); i++) {
                removeColumnFragments(0x10000 + i, ft);
            }

            // close everything up
            ft.c();
            fm.b();

            contentContainer.removeViews(visibleStackCount, contentContainer.getChildCount() - visibleStackCount);
        }
    }

    /**
     * Looks up the column's content, menu and tab slots at visibleId, +0x100 and +0x200, the ids
     * createColumnView assigns. Each one found is handed to ft, and the caller commits ft.
     */
    void removeColumnFragments(int visibleId, android.support.v4.app.ap ft) {
        android.support.v4.app.aa fm = this.f();

        // grab the fragment that is currently placed in this column
        android.support.v4.app.s columnFragment = fm.a(visibleId);

        if (columnFragment != null) {
            ft.a(columnFragment);
        }

        // grab the fragment that is currently placed in this
        // column's menu
        android.support.v4.app.s menuFragment = fm.a(visibleId + 0x100);

        if (menuFragment != null) {
            ft.a(menuFragment);
        }

        // grab the fragment that is in the tab page
        android.support.v4.app.s tabFragment = fm.a(visibleId + 0x200);

        if (tabFragment != null) {
            ft.a(tabFragment);
        }
    }

    /**
     * Places the page in column visibleId and turns its own menu visibility off, since in tablet
     * mode onPrepareOptionsMenu builds the menu through populateMenu. A menu delegate goes into
     * visibleId + 0x100. A TabFragmentPage delegate also takes visibleId + 0x200 as its content
     * id, and its current page is placed there. Nothing is committed here.
     */
    private void addColumnFragment(TalnolorFragment fragment, int visibleId, android.support.v4.app.ap ft) {
        ft.a(visibleId, fragment);
        fragment.setMenuVisibility(false);

        TalnolorFragment menuFragment = fragment.getMenuDelegate();

        if (menuFragment != null) {
            // special handling for a TabFragmentPage because it has its own tab view
            if (menuFragment instanceof de.talnolor.framework.TabFragmentPage) {
                TabFragmentPage tabFragment = (TabFragmentPage) menuFragment;
                tabFragment.setContentViewId(visibleId + 0x200);

                ft.a(visibleId + 0x100, menuFragment);
                ft.a(visibleId + 0x200, tabFragment.getCurrentPage());
            } else {
                ft.a(visibleId + 0x100, menuFragment);
            }
        }
    }

    void setVisibleColumns(int stackSize, boolean animate) {
        setVisibleColumnsAnimated(stackSize, animate, null);
    }

    /**
     * Stores the new count and, when asked to animate, slides the columns. In portrait the slide
     * goes from 0 or 1 to 1 without map overlay. In landscape it runs from the count to
     * total_column_count minus the count, e.g. from 2 to 1 with 2 visible of 3, and onAnimDone is
     * passed on as the end callback.
     */
    private void setVisibleColumnsAnimated(int stackSize, boolean animate, Runnable onAnimDone) {
        visibleStackCount = stackSize;

        // Without animation only visibleStackCount changes.
        if (!animate)
            return;

        // portrait means one column and we don't animate
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            animateColumns(stackSize == 0 ? 0f : 1f, 1f, false);
            return;
        }

        // calculate new position and set it
        int maxColumns = getResources().getInteger(R.integer.total_column_count);
        float dst;

        dst = maxColumns - visibleStackCount;
        animateColumnsWithCallback(visibleStackCount, dst, true, onAnimDone);
    }

    /**
     * Brings the tablet column views in line with the current stack after a change. mode is a bit
     * set: 0x10000 clears and rebuilds everything, 1 adds a column for a newly pushed top, 4
     * replaces the top column's page, and 2 scrolls and resizes to the visible entries. A map page
     * on top is moved into the map slot. Any mismatch between stack size and column count that a
     * branch cannot handle leads to a full rebuild.
     */
    void updateColumns(int mode) {
        if (isFinishing())
            return;

        // inflateContent is only called outside a transition; in tablet mode it ignores the layout
        // id and inflates haf_mainview.
        if (!inTransition)
            inflateContent(0);

        Stack<TalnolorFragment> s = stacksByName.get(currentStackName);

        // initialize
        android.support.v4.app.aa fm = this.f();
        android.support.v4.app.ap ft = fm.a();
        ft.a();

        TalnolorFragment top = s.peek();

        boolean hasMap = false, haveNewMap = false;

        // The first BasePage to reach the top becomes mapFragment in content_field_map. A later
        // map page is popped off again, and the entry below it is loaded with the same mode.
        if (top instanceof BasePage) {
            hasMap = true;

            if (mapFragment == null) {
                mapFragment = (BasePage) top;

                // put the map into its container
                ft.b(R.id.content_field_map, mapFragment);
                haveNewMap = true;
            } else {
                s.pop();

                if (!s.isEmpty()) {
                    top = s.peek();
                    loadFragment(top, mode);
                }
            }
        }

        // The placeholder is kept only in portrait with a single stack entry.
        View dummy = contentContainer.findViewWithTag("placeholder");

        // kill the placeholder if it's there
        if (dummy != null) {
            // only if there is more than one view in this stack
            if (orientation != Configuration.ORIENTATION_PORTRAIT || s.size() > 1)
                contentContainer.removeView(dummy);
        }

        // add the map fragment if it is not attached to the container view
        if (fm.a(R.id.content_field_map) == null && !haveNewMap) {
            // When the map slot is empty and no new map was added, the existing mapFragment is
            // reset with applyLocation(null, 0) and put back.
            mapFragment.applyLocation(null, 0);
            ft.a(R.id.content_field_map, mapFragment);
        }

        // we are about to make changes to the fragment stack - commit them before other transactions can alter the state again
        ft.c();
        fm.b();

        // determine the maximum number of columns the current stack needs
        this.maxColumns = AppHelper.classifyRequest(currentStackName);
        // The number of columns this stack may use: three entries with a classifyRequest limit of
        // 2 give 2.
        int maxStackColumns = Math.min(s.size(), this.maxColumns);

        // Going from two visible columns to a one-column stack, outside a full reset, runs the
        // root entry's runDelayedInit.
        if (maxStackColumns == 1 && visibleStackCount == 2 && (mode & 0x10000) == 0) {
            s.get(0).runDelayedInit();
        }

        // if we need a different number of visible columns to view the current stack, update the scroller
        boolean doAnim = false;
        // A landscape count change is animated right away unless the mode has 2 without 0x10000.
        // In that case it is deferred to the mode 2 branch with a PageSelectRunnable callback.
        // Either way doAnim stops the mode 1 branch from scrolling on its own.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && contentContainer.getChildCount() >= 0 && maxStackColumns != visibleStackCount) {
            // an update is animated later on, everything else is animated right away
            if ((mode & 2) != 0 && (mode & 0x10000) == 0) {
                doAnim = true;
            } else {
                setVisibleColumns(maxStackColumns, true);
                doAnim = true;
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && maxStackColumns != visibleStackCount) {
            // use the maximum to decide whether to show a column in portrait mode
            setVisibleColumns(maxStackColumns == 0 ? 0 : 2, true);
        }

        // with a map on top of the stack, nothing is left to do if every stack entry has a column,
        // otherwise the columns are treated as an update
        if (hasMap) {
            // With a map on top, the columns are left alone when there are at least as many stack
            // entries as columns. Otherwise the mode is forced to 2 so the columns are rescrolled.
            if (s.size() >= contentContainer.getChildCount())
                return;
            mode = 2;
        }

        boolean popped = false;
        // A full reset first expands collapsed columns, reloads the map and removes every column,
        // so the empty-container branch below rebuilds them all.
        if ((mode & 0x10000) != 0) {
            // remove existing columns from the container
            if (columnsCollapsed)
                toggleColumns();
            getMapFragment().reloadAll(true, true, getCurrentStackName() != "location");

            clearColumns();
            popped = true;
        }

        // create views for every column that is not yet present but already in the stack
        if (s.size() >= 1 && contentContainer.getChildCount() == 0) {
            // An empty container, as after a full reset or a fresh inflateContent, gets every
            // column rebuilt, followed by scrollToDelayed(-1, 0, false).
            rebuildColumns();

            contentScroll.scrollToDelayed(-1, 0, false);

            // add the placeholder next to a single portrait column
            if (orientation == Configuration.ORIENTATION_PORTRAIT && contentContainer.getChildCount() == 1) {
                contentContainer.addView(createPlaceholder());
            }
        } else {
            boolean rebuild = false;

            // we have a new view, attach it to the container and scroll to the position if there are not as many views as stack entries
            if ((mode & 1) != 0) {
                // we pushed more than one fragment down the stack, rebuild
                if (s.size() != contentContainer.getChildCount() + 1) {
                    // Mode 1 expects exactly one stack entry beyond the existing columns. For
                    // example, three columns with five entries do not fit, so everything is
                    // rebuilt.
                    rebuild = true;
                } else {
                    // create
                    ft = fm.a();
                    ft.a();

                    // add new column for top fragment
                    int visibleId = 0x10000 + contentContainer.getChildCount();
                    // The new column takes the next id, which equals the top entry's stack index.
                    View v = createColumnView(top, visibleId);

                    // add column to container
                    contentContainer.addView(v);

                    // add the new fragment to the column
                    addColumnFragment(top, visibleId, ft);

                    // we are done
                    ft.c();

                    // scroll way to the right, but only if no animation was set up for a new column
                    if (!popped && !doAnim) {
                        // Scrolls so the last visibleStackCount columns are shown. With 3 columns,
                        // 2 visible and a width of 400, the offset is 400, and
                        // FragmentCommitListener waits for it.
                        int dst = ((contentContainer.getChildCount() - visibleStackCount) * columnWidth);

                        contentScroll.setScrollDoneListener(new FragmentCommitListener(this), dst);
                        contentScroll.scrollToDelayed(dst, 0, true);
                    }
                }
            } else if ((mode & 4) != 0 && (mode & 0x10000) == 0) {
                // make sure we have a column for every stack element that does not yet have one
                if (s.size() < contentContainer.getChildCount()) {
                    // Mode 4 drops surplus columns above the stack size from the right. Entries
                    // just below the top that should be visible but have m() false are put back
                    // into their columns.
                    ft = fm.a();
                    ft.a();

                    // remove all remaining columns
                    while (contentContainer.getChildCount() > s.size()) {
                        removeColumnFragments(0x10000 + contentContainer.getChildCount() - 1, ft);
                        contentContainer.removeViewAt(contentContainer.getChildCount() - 1);
                    }

                    // make sure the remaining columns have fragments set
                    for (int i = 1; i < visibleStackCount; i++) {
                        // For example, with two entries left and two visible, i = 1 gives subIdx
                        // 0, so entry 0 goes into 0x10000 if needed.
                        int subIdx = contentContainer.getChildCount() - 1 - i;

                        if (subIdx < 0) {
                            break;
                        }

                        TalnolorFragment f = s.get(subIdx);

                        // if this is already attached, don't do it again
                        if (f.m()) {
                            continue;
                        }
                        addColumnFragment(f, subIdx + 0x10000, ft);
                    }

                    // set the view
                    ft.c();
                    fm.b();
                }

                // get the topmost column, clear it
                int visibleId = 0x10000 + contentContainer.getChildCount() - 1;

                // The top column is emptied and committed in one batch, then refilled with the top
                // page in a second batch.
                ft = fm.a();
                ft.a();
                removeColumnFragments(visibleId, ft);

                ft.c();
                fm.b();

                // add the fragment
                ft = fm.a();
                ft.a();
                addColumnFragment(top, visibleId, ft);
                ft.c();
                fm.b();
            } else if ((mode & 2) != 0 && (mode & 0x10000) == 0) {
                int stackSize = s.size();

                // if this is a correction for a module, the whole stack might have to be rebuilt
                if (doAnim) {
                    // Deferred from above: the columns animate to the new count, and
                    // PageSelectRunnable gets the stack size as the end callback.
                    setVisibleColumnsAnimated(maxStackColumns, true, new PageSelectRunnable(this, stackSize));
                } else {
                    // make sure we have a column for every stack element that does not yet have one
                    if (s.size() != contentContainer.getChildCount() - 1) {
                        // Mode 2 expects exactly one column more than there are stack entries; any
                        // other difference leads to a rebuild.
                        rebuild = true;
                    } else {
                        // update the number of columns visible in the container
                        ft = fm.a();
                        ft.a();

                        // get top visible fragment
                        int visibleId = s.size() - visibleStackCount;

                        // visibleId is the stack index of the leftmost visible column. Three
                        // entries with two visible give 1, so entry 1 is placed in 0x10001 if its
                        // m() is false, and the scroll target becomes columnWidth * 1.
                        if (visibleId >= 0 && !s.get(visibleId).m()) {
                            // this fragment is not attached, thus it's invisible
                            addColumnFragment(s.get(visibleId), 0x10000 + visibleId, ft);

                            ft.c();
                            fm.b();
                            ft = fm.a();
                            ft.a();
                        }

                        int dst = this.columnWidth * visibleId;

                        contentScroll.setScrollDoneListener(new PageSelectCallback(this, stackSize), dst);
                        contentScroll.scrollToDelayed(dst, 0, true);

                        // runDelayedInit runs for the top visibleStackCount - 1 entries; with
                        // three entries and two visible, only entry 2.
                        for (int i = s.size() - 1; i > s.size() - visibleStackCount; i--) {
                            s.get(i).runDelayedInit();
                        }

                        // we are done
                        ft.c();
                        fm.b();
                    }
                }
            }

            if (rebuild) {
                clearColumns();
                rebuildColumns();

                contentScroll.scrollToDelayed(-1, 0, false);
            } else {
                // update all fragment references in the current stack
                ft = fm.a();
                ft.a();

                // Without a rebuild, each column whose current page has m() true but differs from
                // the stack entry at that index is swapped for that entry. Each removal is
                // committed before the insertion.
                for (int i = 0; i < s.size(); i++) {
                    TalnolorFragment fluff = s.get(i);
                    TalnolorFragment column = (TalnolorFragment) fm.a(0x10000 + i);

                    // replace an attached column fragment that does not match the stack entry
                    if (column != null && column.m() && fluff != column) {
                        removeColumnFragments(0x10000 + i, ft);
                        ft.c();
                        fm.b();
                        ft = fm.a();
                        ft.a();

                        addColumnFragment(fluff, 0x10000 + i, ft);
                    }
                }

                ft.c();
                fm.b();
            }

            // A portrait layout with one column gets the placeholder image beside it.
            if (orientation == Configuration.ORIENTATION_PORTRAIT && contentContainer.getChildCount() == 1) {
                contentContainer.addView(createPlaceholder());
            }

            contentRoot.postInvalidate();
        }
    }

    /**
     * Sized like a column; the "placeholder" tag is how updateColumns finds and removes it.
     */
    private View createPlaceholder() {
        ImageView dummy = new ImageView(this);
        dummy.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        dummy.setImageResource(R.drawable.haf_tablet_placeholder);
        dummy.setScaleType(ImageView.ScaleType.CENTER);
        dummy.setTag("placeholder");
        return dummy;
    }

    /**
     * Shows pendingFragment in the phone content layout. Its getContainerId value is a layout
     * resource that picks both the layout inflateContent builds and the slots used. Plain content
     * goes to content_field_view1. Tab layouts put the page in content_field_tab and its current
     * page or page switcher in content_field_view2. Content-with-tab layouts put the page in
     * view1, its menu delegate in the tab slot and the delegate's current page in view2. Each
     * piece is added only when its m() is false.
     */
    final void updateContentFragments() {

        if (isFinishing())
            return;

        // the current content page has to be removed if the page container argument does not match, or it refuses to refresh
        if (!inTransition || currentFragment == null || currentFragment.getContainerId() != pendingFragment.getContainerId() || currentFragment.needsRefresh()) {
            // The existing layout is kept only when a transition is running, a current fragment
            // exists with the same container id, and that fragment needs no refresh.
            inflateContent(pendingFragment.getContainerId());
        }

        // make sure to deactivate the current view pages if they match
        if (currentFragment != null && currentFragment instanceof ViewPagerFragment && pendingFragment != currentFragment && currentFragment.m()) {
            ((ViewPagerFragment) currentFragment).hidePages();
        } else if (currentFragment != null && currentFragment instanceof TabViewPage && pendingFragment != currentFragment && ((TabViewPage) currentFragment).getPageSwitcher().m()) {
            ((TabViewPage) currentFragment).getPageSwitcher().hidePages();
        }

        // initialize
        android.support.v4.app.aa fm = this.f();
        android.support.v4.app.ap ft = fm.a();
        ft.a();

        // add a new tab group that matches the model in that container
        if (pendingFragment.getContainerId() == R.layout.haf_mainview_content || pendingFragment.getContainerId() == R.layout.haf_mainview_scrollview_content) {
            if (!pendingFragment.m())
                ft.b(R.id.content_field_view1, pendingFragment);
        } else if (pendingFragment.getContainerId() == R.layout.haf_mainview_tab_scrollview_content || pendingFragment.getContainerId() == R.layout.haf_mainview_tab_content) {
            if (!pendingFragment.m())
                ft.b(R.id.content_field_tab, pendingFragment);

            if (pendingFragment instanceof TabFragmentPage && !((TabFragmentPage) pendingFragment).getCurrentPage().m()) {
                ft.b(R.id.content_field_view2, ((TabFragmentPage) pendingFragment).getCurrentPage());
            } else if (pendingFragment instanceof TabViewPage && !((TabViewPage) pendingFragment).getPageSwitcher().m()) {
                ft.b(R.id.content_field_view2, ((TabViewPage) pendingFragment).getPageSwitcher());
            }
        } else if (pendingFragment.getContainerId() == R.layout.haf_mainview_scrollview_content_tab_content || pendingFragment.getContainerId() == R.layout.haf_mainview_content_tab_scrollview_content) {
            if (!pendingFragment.m())
                ft.b(R.id.content_field_view1, pendingFragment);

            if (!pendingFragment.getMenuDelegate().m())
                ft.b(R.id.content_field_tab, pendingFragment.getMenuDelegate());

            // This layout family requires the menu delegate to be a TabFragmentPage; any other
            // delegate type throws ClassCastException here.
            if (!((TabFragmentPage) pendingFragment.getMenuDelegate()).getCurrentPage().m())
                ft.b(R.id.content_field_view2, ((TabFragmentPage) pendingFragment.getMenuDelegate()).getCurrentPage());
        }

        // we are done
        ft.c();
        fm.b();

        // activate the current view pages if they match
        if (pendingFragment instanceof ViewPagerFragment) {
            ((ViewPagerFragment) pendingFragment).showPages();
        } else if (pendingFragment instanceof TabViewPage) {
            ((TabViewPage) pendingFragment).getPageSwitcher().showPages();
        }
    }

    /**
     * Column limit for the current stack. handleIntent presets it for some tablet flows,
     * updateColumns sets it from AppHelper.classifyRequest, and inflateContent caps landscape
     * columns with it.
     */
    int maxColumns; // maximum number of columns

    /**
     * Builds the navigation drawer from the haf_nav stack name, title and icon arrays, then sets
     * the action bar's navigation. In NAVIGATION_MODE_TABS, tabs replace the drawer. In
     * NAVIGATION_MODE_LIST, a NavSpinnerAdapter is passed twice to actionBar.a. With navEnabled
     * false the drawer is disabled and NAVIGATION_MODE_STANDARD is used. The method ends by
     * refreshing the current stack on the UI thread.
     */
    private void setupActionBar() {
        contentRoot.postInvalidate();

        ActionBar actionBar = g();

        actionBar.a(true);
        setProgressBarIndeterminateVisibility(false);

        // The drawer, the tabs and the spinner all share this one ActionHandler.
        navHelper = getNavigationHelper();

        // create the navigation drawer
        navDrawer = new de.talnolor.android.NavDrawerController(this, R.array.haf_nav_stacknames, R.array.haf_nav_titles, R.array.haf_nav_icons, navHelper);

        if (navEnabled) {
            actionBar.c(navMode);
            actionBar.b(true);
            actionBar.c(navMode != ActionBar.NAVIGATION_MODE_LIST);

            if (navMode == ActionBar.NAVIGATION_MODE_TABS) {
                // hide the navigation drawer, we use the tabs to switch stacks
                navDrawer.disable();

                // add the tab navigation to the action bar
                navSecondary = new de.talnolor.android.ActionBarTabs(this, R.array.haf_nav_stacknames, R.array.haf_nav_titles, -1, getMainStackName(), navHelper);
            } else if (navMode == ActionBar.NAVIGATION_MODE_LIST) {
                navSpinner = new de.talnolor.android.NavSpinnerAdapter(this, R.array.haf_nav_stacknames, R.array.haf_nav_titles, R.array.haf_nav_icons, navHelper);
                actionBar.a(navSpinner, navSpinner);
            }
        } else {
            actionBar.c(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.b(false);
            actionBar.c(true);
            actionBar.d(false);

            navDrawer.disable();
        }

        this.refreshCurrentStack();
    }

    /**
     * Does nothing before a current stack name is set; otherwise runs ResultsDispatchRunnable on
     * the UI thread and waits.
     */
    public void refreshCurrentStack() {
        if (getCurrentStackName() != null) {
            runOnUiThreadAndWait(new ResultsDispatchRunnable(this));
        }
    }

    /**
     * Replaces the activity's content with a fresh layout and sets inTransition. Fragments still
     * in the four content slots are removed first, and view pages in view1 and view2 are hidden
     * before that. Tablet mode inflates haf_mainview and rewires the column container, scroll view
     * and map container; a phone inflates layoutResourceId. The first call also sets
     * haf_nav_drawer as the content view.
     */
    private void inflateContent(int layoutResourceId) {

        inTransition = true;

        // remove potentially visible view pages before actually removing the content
        android.support.v4.app.aa fm = this.f();
        android.support.v4.app.s previousFragment1 = fm.a(R.id.content_field_view1);
        android.support.v4.app.s previousFragment2 = fm.a(R.id.content_field_view2);
        android.support.v4.app.s previousFragment3 = fm.a(R.id.content_field_tab);
        android.support.v4.app.s previousFragment4 = fm.a(R.id.content_field_map);

        if (previousFragment1 != null && previousFragment1 instanceof ViewPagerFragment) {
            ((ViewPagerFragment) previousFragment1).hidePages();
        }

        if (previousFragment2 != null && previousFragment2 instanceof ViewPagerFragment) {
            ((ViewPagerFragment) previousFragment2).hidePages();
        }

        // if there are previous fragments set
        if (previousFragment1 != null || previousFragment2 != null || previousFragment3 != null || previousFragment4 != null) {
            android.support.v4.app.ap transaction = fm.a();

            if (previousFragment1 != null)
                transaction.a(previousFragment1);
            if (previousFragment2 != null)
                transaction.a(previousFragment2);
            if (previousFragment3 != null)
                transaction.a(previousFragment3);
            if (previousFragment4 != null)
                transaction.a(previousFragment4);

            transaction.c();
            fm.b();
        }

        ViewGroup layout;
        
        if (AppHelper.busy) {
            layout = (ViewGroup) getLayoutInflater().inflate(R.layout.haf_mainview, null);
            contentScroll = (TabletContentScrollView) layout.findViewById(R.id.content_scrollview);
            contentContainer = (LinearLayout) layout.findViewById(R.id.content_container);

            // A LayoutWidthListener is registered on each newly inflated container.
            contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWidthListener(this));

            mapContainer = (FrameLayout) layout.findViewById(R.id.content_field_map);
        } else {
            layout = (ViewGroup) getLayoutInflater().inflate(layoutResourceId, null);
        }

        if (contentRoot == null) {
            setContentView(R.layout.haf_nav_drawer);
            contentRoot = (ViewGroup) findViewById(R.id.content_frame);
        }

        // Only one content layout is kept: the previous one at index 0 is removed before the new
        // one is added.
        if (contentRoot.getChildCount() > 0)
            contentRoot.removeViewAt(0);

        contentRoot.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // In tablet landscape the visible columns become the smaller of maxColumns and the stack
        // size, e.g. 2 for a five-entry stack with maxColumns 2. Portrait shows 2 unless no column
        // is visible. Collapsed columns are moved straight to the collapsed position with a 1 ms
        // slide instead of being animated into place.
        if (AppHelper.busy) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setVisibleColumns(Math.min(maxColumns, stacksByName.get(currentStackName).size()), !columnsCollapsed);
            } else if (visibleStackCount != 0) {
                // in portrait, two columns are set
                setVisibleColumns(2, !columnsCollapsed);
            }

            if (columnsCollapsed) {
                animateColumns(0, 1, false);
            }
        }
        
        // The action bar is set up only when g().b() returns 0 and no drawer is open.
        if (g().b()==0 && (navDrawer == null || !navDrawer.isDrawerOpen())) {
            setupActionBar();
        }
    }

    /**
     * Does not wait; the toast runnable is posted to the UI thread.
     */
    public void postMessage(final String message, final boolean longTime) {
        runOnUiThread(new ToastRunnable(this, message, longTime));
    }

    /**
     * Lets the gesture detector consume swipe gestures before they are dispatched to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector.onTouchEvent(ev))
            return true;

        return super.dispatchTouchEvent(ev);
    }

    public BasePage getMapFragment() {
        return mapFragment;
    }

    /**
     * The current activity is closed and TalnolorApp is started with the MAIN action, so the app
     * reloads from scratch.
     */
    public void restartApp() {
        finish();

        Intent dialogIntent = new Intent(this, TalnolorApp.class);
        dialogIntent.setAction("android.intent.action.MAIN");
        startActivity(dialogIntent);
    }

    /**
     * The listener is called right away with a null title and the current stack name, so it starts
     * in sync; a null listener is ignored.
     */
    public void addListener(StateChangeListener newListener) {
        if (newListener != null) {
            listeners.add(newListener);
            newListener.onStateChanged(null, getCurrentStackName());
        }
    }

    /**
     * Broadcasts title and message through BroadcastListenersRunnable on the UI thread;
     * runOnUiThread runs it immediately when already on that thread.
     */
    void onStackChanged(String title, String message) {
        if (listeners != null) {
            runOnUiThread(new BroadcastListenersRunnable(this, title, message));
        }
    }

    private void animateColumns(float x1, float x2, boolean overlayMap) {
        animateColumnsWithCallback(x1, x2, overlayMap, null);
    }

    /**
     * Disables manual scrolling and slides contentScroll and the map with a SlideAnimation from
     * xFrom to xTo in the current orientation. With overlayMap the slide lasts 150 ms; otherwise 1
     * ms, so the change is practically instant. callback goes to AnimationEndListener, and the
     * endpoints are kept for toggleColumns.
     */
    private void animateColumnsWithCallback(float xFrom, float xTo, boolean overlayMap, Runnable callback) {
        contentScroll.setScrollEnabled(false);

        // avoid zero-size layouts
        if (animStartX == 0) {
            // The cast requires contentScroll to sit in a RelativeLayout. While animStartX is 0, a
            // zero width or height is raised to 1.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentScroll.getLayoutParams();
            if (params.width == 0) params.width = 1;
            if (params.height == 0) params.height = 1;
            contentScroll.setLayoutParams(params);
        }

        de.talnolor.android.SlideAnimation anim = new de.talnolor.android.SlideAnimation(contentScroll, mapFragment, xFrom, xTo, orientation);
        anim.setDuration(overlayMap ? 150 : 1);
        anim.setAnimationListener(new AnimationEndListener(this, callback));

        contentScroll.startAnimation(anim);

        animStartX = xFrom;
        animEndX = xTo;
    }

    /**
     * With no visible column, this only clears the collapsed flag. Expanding slides from 1 to 1 in
     * portrait, and in landscape from the visible count to total_column_count minus it, e.g. 2 to
     * 1 with three in total. Collapsing slides from 0 to the last end value. Both directions run
     * for 150 ms and flip columnsCollapsed.
     */
    public void toggleColumns() {
        if (visibleStackCount == 0) {
            columnsCollapsed = false;
        } else {
            if (columnsCollapsed) {
                // show the columns again
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    animateColumns(1, 1, true);
                else {
                    int maxColumns = getResources().getInteger(R.integer.total_column_count);
                    animateColumns(visibleStackCount, maxColumns - visibleStackCount, true);
                }
            } else {
                // collapse the columns, keeping the last target width
                animateColumns(0, animEndX, true);
            }
            columnsCollapsed = !columnsCollapsed;
        }
    }

    /**
     * Goes back to the first page of the current stack.
     */
    public void popToRoot() {
        navigateInCurrentStack(getFirstStackFragment(), null, 0);
    }

    /**
     * The current stack must exist and be non-empty; otherwise this throws.
     */
    public TalnolorFragment getFirstStackFragment() {
        return stacksByName.get(this.getCurrentStackName()).get(0);
    }

    /**
     * Navigation steps run in the order they were requested, one after another.
     */
    TaskQueue getNavigationQueue() {
        if (navigationQueue == null)
            navigationQueue = new TaskQueue();
        return navigationQueue;
    }

    /**
     * A second TaskQueue, separate from the navigation queue, created on first use.
     */
    public TaskQueue getWorker() {
        if (worker == null)
            worker = new TaskQueue();
        return worker;
    }

    /**
     * Created on first use and then reused for this activity.
     */
    public StatusBar getStatusBar() {
        if (statusBar == null)
            statusBar = new StatusBar(this);
        return statusBar;
    }

    /**
     * Created on first use and then reused for this activity.
     */
    public NavigationBar getNavigationBar() {
        if (navigationBar == null)
            navigationBar = new NavigationBar(this);
        return navigationBar;
    }

    /**
     * Shows the given fragment; null leaves the display as it is.
     */
    public void setCurrentScreen(TalnolorFragment fragment) {
        if (fragment != null)
            showFragment(fragment);
    }

	/**
	 * Created on first use; setupActionBar hands this same instance to the drawer, tabs and
	 * spinner.
	 */
	public ActionHandler getNavigationHelper() {
		if (navHelper == null)
		    navHelper = new ActionHandler(this);
		return navHelper;
	}
	
	/**
	 * False makes onKeyDown consume every back key before overlays, the drawer or pages see it.
	 */
	public void setBackEnabled(boolean backEnabled) {
		this.backEnabled = backEnabled;
	}
}
