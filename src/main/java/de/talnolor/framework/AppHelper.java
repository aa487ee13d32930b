/*
 * Static helpers shared across the app. They turn a location of type 98 into a concrete position
 * from GPS and the geocoder, add device details to requests and to the user agent, hash strings
 * with MD5, start share and SMS intents, and draw small bitmap icons. resolveCurrentLocation
 * either answers at once from a fresh fix or posts GpsLocateRunnable to the UI thread, whose
 * GpsLocationListener later reports to the StationSelectListener. The static progressDialog links
 * those classes, iconCache keeps icons for the life of the process, and busy is a global flag read
 * here and by TrainFlyout.
 */
package de.talnolor.framework;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.Hashtable;
import java.util.List;

public class AppHelper {

    /**
     * Dialog of the running GPS lookup: GpsLocateRunnable sets it and GpsLocationListener
     * dismisses it, and listener callbacks deliver a result only while it is non-null.
     */
    public static ProgressDialog progressDialog;

    /**
     * Created lazily by whichever icon method runs first; circle icons are keyed by product code
     * and small icons by category code plus "_small", and entries are never removed.
     */
    private static Hashtable<String, CachedImage> iconCache;

    public static final int defaultIconSize = Command.DEFAULT_ICON_SIZE;
    public static final int STYLE_ITEM = Command.TYPE_ACTION;

    /**
     * Global flag: isReady returns its inverse, and while it is set TrainFlyout uses the app's map
     * fragment instead of the screen passed to it.
     */
    public static boolean busy;



    /**
     * Returns the location unchanged unless its type is 98. For type 98 it returns a new type-2
     * location built from a fresh GPS fix, or null in three cases: the location already has
     * serialized data, or the work is handed to a GpsPositionScreen or a GpsLocateRunnable
     * together with listener and id. Callers must treat null as "no location yet".
     */
    public static de.talnolor.main.Location2 resolveCurrentLocation(AppContext context, de.talnolor.main.Location2 location, TalnolorFragment activity, String tag, de.talnolor.main.StationSelectListener listener, int id) {

        if (location.getType() == 98) {
            if (location.getSerialized() == null) {
                final int status = GpsLocationTracker.getInstance(context).getStatus();
                // While the GPS status is 0 (out of service) the lookup runs as a position screen under the given tag,
                // and the result comes through the listener with this id.
                if (status == 0) {
                    context.getTalnolorApp().navigateTo(new de.talnolor.main.GpsPositionScreen(context, activity, listener, id, PlaceholderScreen.updateCurrentLayout(), false), activity, tag, 7);
                    location = null;
                } else {
                    final GpsLocationTracker tracker = GpsLocationTracker.getInstance(context);

                    // The tracker limits are set before hasFreshFix is asked, so that check runs
                    // with a max age of 60000 and a desired accuracy of 1000.
                    tracker.setMaxAge(60000L);
                    tracker.setDesiredAccuracy(1000);

                    if (tracker.hasFreshFix()) {
                        // Tracker coordinates are integers in millionths of a degree, since
                        // reverseGeocodeLocation divides them by 1e6; for example, latitude
                        // 52520000 becomes 52.52.
                        final String cur = reverseGeocodeLocation(context, tracker.getLatitudeE6(), tracker.getLongitudeE6());
                        // The serialized form carries the name after O= and the coordinates with X
                        // as longitude and Y as latitude, matching setOriginX and setOriginY
                        // below.
                        de.talnolor.main.Location2 newCurrentLocation = new de.talnolor.main.Location2(cur, "A=2@O=" + cur + "@X=" + tracker.getLongitudeE6() + "@Y=" + tracker.getLatitudeE6());

                        // Koordinaten setzen
                        newCurrentLocation.setOriginX(tracker.getLongitudeE6());
                        newCurrentLocation.setOriginY(tracker.getLatitudeE6());
                        // Typ setzen
                        newCurrentLocation.setType(2);
                        // The new location takes over the provider of the type-98 location it
                        // replaces.
                        newCurrentLocation.setProvider(location.getProvider(), -1, -1);
                        newCurrentLocation.setActive(true);
                        newCurrentLocation.setModified(true);


                        // set result
                        de.talnolor.main.LocationInfoScreen.currentLocation = newCurrentLocation;
                        location = newCurrentLocation;
                        // The fix is used once, so tracking stops here; on the asynchronous path
                        // the listener or the dialog handlers stop the tracker instead.
                        tracker.stop();
                    } else {
                        // Without a usable fix, the dialog and the location request have to be
                        // created on the UI thread, so GpsLocateRunnable is posted there and null
                        // is returned at once.
                        context.getTalnolorApp().runOnUiThread(
                                new GpsLocateRunnable(activity, context, location, listener, id, tracker, tag)
                        );

                        location = null;
                    }
                }
            } else {
                // A type-98 location that already has serialized data is not resolved, and the
                // caller gets null.
                location = null;
            }
        }
        return location;
    }

    /**
     * Same as resolveCurrentLocation, using the name of the app's current stack as the navigation
     * tag.
     */
    public static de.talnolor.main.Location2 resolveLocationWithDefault(AppContext context, de.talnolor.main.Location2 location, TalnolorFragment activity, de.talnolor.main.StationSelectListener listener, int id) {
        return resolveCurrentLocation(context, location, activity, context.getTalnolorApp().getCurrentStackName(), listener, id);
    }

    /**
     * Returns true as soon as any network reports connected and false if none does; when no
     * ConnectivityManager is available it returns true, so a missing service counts as online.
     */
    public static boolean isNetworkConnected(AppContext context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            for (NetworkInfo info : cm.getAllNetworkInfo()) {
                if (info != null && info.isConnected()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Adds parameters only when the microedition.platform system property is set; otherwise the
     * request is left unchanged. clientLayout is added only if the controller has CLIENTLAYOUT.
     * clientSystem becomes, for example, "Android19" for SDK 19, or "Android-1" if getSdkVersion
     * fails.
     */
    public static void addClientParams(AppContext context, de.talnolor.main.ConfigResolver request) {
        if (System.getProperty("microedition.platform") != null) {
            request.addParam("htype", System.getProperty("microedition.platform"));
            request.addParam("hcount", String.valueOf(de.talnolor.main.RelationList.getLastIndex(context)));
            if (context.getController().hasKey("CLIENTLAYOUT")) {
                request.addParam("clientLayout", context.getController().getConfig("CLIENTLAYOUT"));
            }
            request.addParam("clientType", "ANDROID");
            request.addParam("clientDevice", System.getProperty("microedition.platform"));
            request.addParam("clientSystem", "Android" + getSdkVersion());
        }
    }

    /**
     * Reads Build.VERSION.SDK_INT by reflection. If that field cannot be read, it parses the
     * string field SDK instead, and it returns -1 when both fail.
     */
    public static int getSdkVersion() {
        int sdkVersion = -1;

        try {
            final Field int_SDK_INT = Build.VERSION.class.getField("SDK_INT");
            sdkVersion = int_SDK_INT.getInt(null);
        } catch (final Exception ex2) {}
        if (sdkVersion == -1) {
            try {
                final Field int_SDK = Build.VERSION.class.getField("SDK");
                sdkVersion = Integer.parseInt((String) int_SDK.get(null));
            } catch (final Exception ex) {
                sdkVersion = -1;
            }
        }

        return sdkVersion;
    }

    /**
     * True only when the SDK level is at least FROYO and the controller enables the new UI; a -1
     * from getSdkVersion counts as too old.
     */
    public static boolean supportsNewUi(AppContext context) {
        return AppHelper.getSdkVersion() >= Build.VERSION_CODES.FROYO && context.getController().isNewUiEnabled();
    }

    /**
     * The result is the inverse of busy on every path; the ENABLE_INPUT_IN_ACTIONBAR check does
     * not change it, and a null controller skips the check.
     */
    public static boolean isReady(AppContext context) {
        if (context.getController() != null) {
            //Check if we should show input elements
            if (context.getController().hasKey("ENABLE_INPUT_IN_ACTIONBAR") && context.getController().getConfig("ENABLE_INPUT_IN_ACTIONBAR").equals("1")) {
            } else {
                // Value is not "1" => do not check screen
                return !AppHelper.busy;
            }
        }
        return !AppHelper.busy;
    }

    /**
     * Cancelling rather than dismissing fires the dialog's OnCancelListener, which for a GPS
     * dialog is GpsCancelListener; a dialog that is not showing is left alone.
     */
    public static void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Builds a label from the geocoder's first address as "street number, locality", skipping null
     * parts along with their separators; for example, "Main St", "5" and "Springfield" give "Main
     * St 5, Springfield". Without an address, or on any geocoder error, it returns the fallback of
     * the ORTUNG text plus the current date and time. An address with none of the three parts
     * yields an empty string.
     */
    public static String reverseGeocodeLocation(AppContext context, int latitude, int longitude) {
        final de.talnolor.main.TalnolorDateTime now = new de.talnolor.main.TalnolorDateTime();
        String cur = Texts.getText("ORTUNG") + " " + Texts.formatDate(context, now) + " " + Texts.formatClockOf(now);
        try {
            final Geocoder coder = new Geocoder(context.getContext());
            // Coordinates arrive in millionths of a degree, and only one result is requested.
            final List<Address> addrList = coder.getFromLocation(((double) latitude) / 1e6, ((double) longitude) / 1e6, 1);
            if (!addrList.isEmpty()) {
                final Address addr = addrList.get(0);
                cur = "";
                if (addr.getThoroughfare() != null) {
                    cur += addr.getThoroughfare();
                }
                if (addr.getSubThoroughfare() != null) {
                    if (cur.length() > 0) {
                        cur += " ";
                    }
                    cur += addr.getSubThoroughfare();
                }
                if (addr.getLocality() != null) {
                    if (cur.length() > 0) {
                        cur += ", ";
                    }
                    cur += addr.getLocality();
                }
            }
        } catch (final Exception ex) {
        }
        return cur;
    }

    public static void applyIcon(Command cmd, CachedImage icon) {
        cmd.setIcon(icon);
    }

    public static String md5Utf8(String s) {
        return md5Hash(s, "UTF-8");
    }

    /**
     * Returns the hex MD5 of message in the given charset, falling back to the platform default
     * charset when the name is not supported. The message must not be null, and an unavailable MD5
     * algorithm surfaces as a RuntimeException.
     */
    public static String md5Hash(String message, String encoding) {
        byte[] bytes;
        try {
            bytes = message.getBytes(encoding);
        } catch (final Exception ex) {
            bytes = message.getBytes();
        }

        try {
            final MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            final byte messageDigest[] = algorithm.digest();
            // Signum 1 keeps the number positive whatever the top bit of the digest is.
            final BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            // toString(16) drops leading zeros, so a digest whose first byte is 0x0a yields 31
            // digits and gets one '0' prepended to reach 32.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts ACTION_SEND as plain text with the subject and body extras, without wrapping it in a
     * chooser.
     */
    public static void shareText(AppContext context, String subject, String text) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.getTalnolorApp().startActivity(sendIntent);
    }

    /**
     * The smsto: URI names no recipient; the text travels in the sms_body extra.
     */
    public static void sendSms(AppContext context, String body) {
        final Uri uri = Uri.parse("smsto:");
        final Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", body);
        context.getTalnolorApp().startActivity(sendIntent);
    }

    /**
     * Builds the same intent as sendSms and returns whether any default-category activity resolves
     * it. Extras take no part in intent resolution, so the body value does not affect the answer.
     */
    public static boolean canSendSms(AppContext context) {
        final Uri uri = Uri.parse("smsto:");
        final Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", "99999999999");
        return context.getTalnolorApp()
            .getPackageManager()
            .resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Starts from the system http.agent property, or from PushSubscription's value if that is
     * unset. With package info and a UAVERSIONSTRING config it prefixes
     * "<UAVERSIONSTRING>/<versionCode> (Android_<release>) ", for example "MyApp/42 (Android_4.4)
     * " followed by the default; otherwise the default is returned alone.
     */
    public static String buildUserAgent(AppContext context) {
        String defaultUa = System.getProperty("http.agent");
        if (defaultUa == null) {
            defaultUa = PushSubscription.getUserAgent(context);
        }
        final PackageManager manager = context.getContext().getPackageManager();
        final String packageName = context.getContext().getPackageName();
        PackageInfo packInfo = null;
        try {
            packInfo = manager.getPackageInfo(packageName, 0);
        } catch (final NameNotFoundException e) {}

        if (packInfo == null || !context.getController().hasKey("UAVERSIONSTRING")) {
            return defaultUa;
        } else {
            final String appid = context.getController().getConfig("UAVERSIONSTRING") + "/" + packInfo.versionCode;
            return (appid + " (Android_" + Build.VERSION.RELEASE) + ") " + defaultUa;
        }
    }


    /**
     * Compares in a locale-aware way at SECONDARY strength, where accent differences count but
     * case differences do not, so "abc" and "ABC" compare equal. A null name is treated as "---".
     */
    public static int compareNames(String a, String b) {
        if (a == null) {
            a = "---";
        }
        if (b == null) {
            b = "---";
        }

        final Collator comp = Collator.getInstance();
        comp.setStrength(java.text.Collator.SECONDARY);
        return comp.compare(a, b);
    }


    /**
     * Draws a rounded badge with the text centred on a background colour and a light grey border,
     * or returns null if the text or either colour is null or empty. Colours are hex RRGGBB
     * strings with an optional leading '#'; a non-hex value throws NumberFormatException.
     */
    public static CachedImage createLabelIcon(AppContext context, String text, String fontcolor, String background, boolean small) {
        CachedImage label = null;
        if (text != null && text.length() > 0 && fontcolor != null && fontcolor.length() > 0 && background != null && background.length() > 0) {
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);
            final float density = context.getTalnolorApp().getResources().getDisplayMetrics().density;
            // Small labels use 80% of the scaled font size.
            paint.setTextSize((small ? 0.8f : 1.0f) * (ListItem.getFontScale() * density));

            final Rect txtSize = new Rect();
            // A single character is measured twice over, so one-character badges are as wide as
            // two-character ones.
            final String tmp = (text.length() == 1) ? text + text : text;
            paint.getTextBounds(tmp, 0, tmp.length(), txtSize);

            final float pad = 5 * density;
            // Width adds 8dp of padding per side and height adds 5dp above and below; with density
            // 2 and text bounds of 40x20, the bitmap is 72x40 pixels.
            final float w = txtSize.width() + 8 * density * 2;
            final float h = txtSize.height() + 2 * pad;

            final RectF bounds = new RectF(0, 0, w, h);
            final Bitmap bitmap = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            // background
            paint.setColor(Integer.parseInt(background.substring(background.startsWith("#")? 1 : 0), 16) - 0x1000000);
            canvas.drawRoundRect(bounds, 4, 4, paint);

            // border
            paint.setColor(Color.rgb(211, 211, 211));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bounds, 4, 4, paint);

            // text
            paint.setColor(Integer.parseInt(fontcolor.substring(fontcolor.startsWith("#")? 1 : 0), 16) - 0x1000000);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits at pad plus the measured text height, which keeps the text inside
            // the vertical padding.
            canvas.drawText(text, bounds.width() / 2, pad + txtSize.height(), paint);

            label = new CachedImage(bitmap);
        }
        return label;
    }

    /**
     * Returns the package versionName through the MIDlet-Version key of getManifestValue.
     */
    public static String getAppVersion(AppContext context) {
        return getManifestValue(context, "MIDlet-Version");
    }

    public static boolean openUrl(AppContext context, String url) {
        return context.getTalnolorApp().openUrl(url);
    }

    /**
     * Answers only two keys: MIDlet-Version gives the package versionName and MIDlet-Name gives
     * the application label. Any other key, or a package that cannot be found, yields the empty
     * string.
     */
    public static final String getManifestValue(AppContext context, String key) {
        String value = "";
        try {
            if ("MIDlet-Version".equals(key)) {
                value = context.getContext().getPackageManager().getPackageInfo(context.getContext().getPackageName(), 0).versionName;
            } else if ("MIDlet-Name".equals(key)) {
                final PackageManager pManager = context.getContext().getPackageManager();
                final ApplicationInfo appInfo = pManager.getApplicationInfo(context.getContext().getPackageName(), 0);
                value = pManager.getApplicationLabel(appInfo).toString();
            }
        } catch (final NameNotFoundException ex) {}
        return value;
    }

    /**
     * Works only when USE_PRODUCT_CLASS_STATION_ICON_TYPE is CIRCLE; otherwise the original icon
     * is returned. It draws a circle filled in textColor and stroked in color, puts the original
     * icon in the middle and caches the result under prodCode. The first call for a product code
     * decides its look, since later calls return the cached image whatever colours they pass.
     */
    public static CachedImage createCircleIcon(AppContext context, String prodCode, CachedImage originalIcon, int color, int textColor) {
        if ("CIRCLE".equals(context.getController().getConfig("USE_PRODUCT_CLASS_STATION_ICON_TYPE"))) {
            if (iconCache == null) {
                iconCache = new Hashtable<String, CachedImage>();
            }
            if (iconCache.containsKey(prodCode)) {
                return iconCache.get(prodCode);
            } else {
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1 * context.getContext().getResources().getDisplayMetrics().density);

                // A 24x24 icon gives a 48x48 bitmap, a circle of radius 16 around (24, 24) and the
                // icon drawn at (12, 12).
                final Bitmap bitmap = Bitmap.createBitmap(originalIcon.getWidth() * 2, originalIcon.getHeight() * 2, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                canvas.drawCircle((int) (canvas.getWidth() / 2), (int) (canvas.getHeight() / 2), (int) (0.7 * originalIcon.getWidth()), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                canvas.drawCircle((int) (canvas.getWidth() / 2), (int) (canvas.getHeight() / 2), (int) (0.7 * originalIcon.getWidth()), paint);
                canvas.drawBitmap(originalIcon.getBitmap(), (bitmap.getWidth() - originalIcon.getWidth()) / 2, (bitmap.getHeight() - originalIcon.getHeight()) / 2, paint);
                final CachedImage img = new CachedImage(bitmap);
                iconCache.put(prodCode, img);
                return img;
            }
        }
        return originalIcon;
    }

    /**
     * Starts the AR activity by class name, and if that class is not in the app the call returns
     * without doing anything. A type-98 start location is sent without location extras.
     */
    public static void startArActivity(AppContext context, de.talnolor.main.Location2 start) {
        final Intent arActIntent = new Intent("de.talnolor.j2me.ARActivity.START");
        final String arCls = "de.talnolor.android.ARActivity";
        try {
            arActIntent.setClass(context.getContext(), Class.forName(arCls));
            if (start.getType() != 98) {
                arActIntent.putExtra("location", start.toDelimitedString());
                arActIntent.putExtra("locname", start.getName());
            }
            context.getTalnolorApp().startActivity(arActIntent);
        } catch (final ClassNotFoundException e) {
            return;
        }
    }

    /**
     * Returns 2 for connection, departure and push requests and 1 for any other id; requestId must
     * not be null.
     */
    public static int classifyRequest(String requestId) {
        if(requestId.equals("connection") || requestId.equals("departure") || requestId.equals("push")) {
            return 2;
        }
        return 1;
    }


    /**
     * Draws a circle a third as tall as the haf_map STATION image, filled with textColor and
     * outlined in color, and caches it under categoryCode plus "_small". The first colours used
     * for a category are kept for later calls.
     */
    public static CachedImage createSmallIcon(AppContext context, String categoryCode, int color, int textColor) {
        if (iconCache == null) {
            iconCache = new Hashtable<String, CachedImage>();
        }
        if (iconCache.containsKey(categoryCode + "_small")) {
            return iconCache.get(categoryCode + "_small");
        } else {
            int height = new CachedImage(context, "haf_map", "STATION").getHeight();

            // small icon is a third of the map station icon's height
            height = height / 3;
            final Bitmap iconBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
            final Canvas iconCanvas = new Canvas(iconBitmap);

            // The integer division happens before conversion, so a 48-pixel station image gives a
            // 16-pixel icon with radius 8.
            final float radius = height / 2;
            final Paint p = new Paint();
            // OR-ing with 0xff000000 makes the colour opaque whatever alpha the caller passed.
            p.setColor(0xff000000 | textColor);
            p.setStrokeWidth(1);
            p.setStyle(Paint.Style.FILL);
            iconCanvas.drawCircle(radius, radius, radius, p);
            p.setColor(0xff000000 | color);
            p.setStrokeWidth(1);
            p.setStyle(Paint.Style.STROKE);
            iconCanvas.drawCircle(radius, radius, radius, p);

            final CachedImage img = new CachedImage(iconBitmap);
            iconCache.put(categoryCode + "_small", img);
            return img;
        }
    }

    /**
     * Maps the NAV_MODE config: TABS gives 2, LIST gives 1, and a missing or other value gives 0.
     */
    public static int getNavMode(AppContext context) {


        // versuche nav mode aus config zu lesen
        String value = context.getController().getConfig("NAV_MODE");
        if (value != null) {
            if (value.equals("TABS")) {
                return 2;
            }
            if (value.equals("LIST")) {
                return 1;
            }
        }

        // wenn nicht gesetzt, dann standard übernehmen
        return 0;

    }



}
