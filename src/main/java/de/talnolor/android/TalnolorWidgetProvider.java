package de.talnolor.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.talnolor.framework.AppHelper;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.main.ConnectionRequest;

public class TalnolorWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The next alarm is planned about five minutes ahead before the widgets are refreshed.
        scheduleUpdate(context, System.currentTimeMillis() + 5 * 60 * 1000);

        updateWidgets(context);
    }

    @Override
    public void onEnabled(Context context) {
        setActive(context, true);
        setScreenState(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        // clear cached widget data
        RecordStoreCache items = RecordStoreCache.getInstance(new AndroidTalnolorContext(context), "widgetdata");
        // Deletes stored request data for all widgets.
        items.clear();

        // disable service
        setActive(context, false);
    }

    @Override
    public void onReceive(Context context, Intent callIntent) {
        super.onReceive(context, callIntent);

        if (callIntent.getAction() != null && callIntent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            // stop updates on low battery
            setActive(context, false);
        } else if (callIntent.getAction() != null && callIntent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            // enable updates again when battery is okay
            setActive(context, true);
        } else if (callIntent.getAction() != null && callIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // stop updates on display off
            setScreenState(context, false);
        } else if (callIntent.getAction() != null && callIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // enable updates again on display on
            setScreenState(context, true);
        } else if (callIntent.getAction() != null && callIntent.getAction().equals("widget.extra")) {
            // start widget update
            updateWidgets(context);
        } else if (callIntent.getAction() != null && callIntent.getAction().equals("widget.online")) {
            int id = -1;
            // A missing id sends ids as null to the service.
            if (callIntent.getIntExtra("widget.appwidgetid", -1) != -1) {
                id = callIntent.getIntExtra("widget.appwidgetid", -1);
            }
            int[] ids = null;
            if (id != -1)
                ids = new int[]{id};
            // set last update time to zero to force an update
            SharedPreferences preferences = context.getSharedPreferences("prefer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // lastonline of 0 makes the next scheduled time fall in the past, so the update runs
            // at once.
            editor.putLong("lastonline", 0);
            editor.commit();
            startWidgetService(context, ids);
        } else {
            Log.w("WIDGET LOG", "no intent handling possible");
        }
    }

    /**
     * Schedule update of widget information.
     *
     * @param context The context to use.
     * @param when    Latest time of next update.
     */
    public static void scheduleUpdate(Context context, long when) {
        AndroidTalnolorContext api = new AndroidTalnolorContext(context);

        Intent intent = new Intent(context, TalnolorWidgetProvider.class);
        intent.setAction("widget.extra");
        // Request code 0 and the same intent give the same PendingIntent each time, so cancel()
        // removes the earlier alarm.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences preferences = context.getSharedPreferences("prefer", Context.MODE_PRIVATE);

        // Updates are scheduled only if at least one widget has stored request data that parses.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TalnolorWidgetProvider.class));
        boolean hasWrapper = false;
        if (ids != null && ids.length > 0) {
            RecordStoreCache items = RecordStoreCache.getInstance(api, "widgetdata");
            for (int i = 0; i < ids.length; i++) {
                try {
                    // succeeds only for a widget with readable stored request data
                    new ConnectionRequest(items.getBytes(String.valueOf(ids[i])));
                    hasWrapper = true;
                    break;
                } catch (Exception exc) {
                    // ignore
                }
            }
        }

        Intent screenIntent = new Intent(context, ScreenStateService.class);
        // Alarms need active, screen on and widget data; the screen state service needs only
        // active and data.
        if (preferences.getBoolean("active", true) && preferences.getBoolean("screen", true) && hasWrapper) {
            m.cancel(pintent);

            // evaluate time of next update (round to minutes)
            long lastOnline = (preferences.getLong("lastonline", 0) + 5 * 60 * 1000) / 60000 * 60000;
            when = when / 60000 * 60000;
            // nextsearch defaults to five minutes from now when never stored.
            long nextSearch = preferences.getLong("nextsearch", System.currentTimeMillis() + 5 * 60 * 1000);

            // set update time
            when = Math.min(when, lastOnline);

            // set next search time for further polling failures
            if (nextSearch > System.currentTimeMillis())
                when = Math.min(nextSearch, when);
            SharedPreferences.Editor editor = preferences.edit();
            // The chosen time is stored so setScreenState can reuse it after the screen turns on.
            editor.putLong("nextsearch", when);
            editor.commit();

            m.set(AlarmManager.RTC, when, pintent);
        }
        if (preferences.getBoolean("active", true) && hasWrapper) {
            // The screen service is started so screen on and off broadcasts keep arriving.
            context.startService(screenIntent);
        } else {
            // disable updates when inactive or without widget data
            m.cancel(pintent);
            context.stopService(screenIntent);
        }
    }

    /**
     * Set active state of widget updates.
     *
     * @param context The context to use.
     * @param active  True to set widget state to active, false for inactive.
     */
    private void setActive(Context context, boolean active) {
        SharedPreferences preferences = context.getSharedPreferences("prefer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("active", active);
        editor.commit();

        // schedule or deactivate updates
        scheduleUpdate(context, System.currentTimeMillis() + 5 * 60 * 1000);
    }

    /**
     * Store information about display state to widget preferences.
     *
     * @param context  The context to use.
     * @param isActive True to set widget state to active, false for inactive.
     */
    private void setScreenState(Context context, boolean isActive) {
        SharedPreferences preferences = context.getSharedPreferences("prefer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("screen", isActive);
        editor.commit();

        // schedule or deactivate updates
        scheduleUpdate(context, preferences.getLong("nextsearch", System.currentTimeMillis() + 5 * 60 * 1000));
    }

    /**
     * Start service to update all registered widgets.
     *
     * @param context The context in which to run.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetName = new ComponentName(context, TalnolorWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(widgetName);
        startWidgetService(context, ids);
    }

    public static void startWidgetService(Context context, int[] ids) {
        // Needs SDK 7 or higher; the service class is loaded by name, so a build without it only
        // logs a message.
        if (AppHelper.getSdkVersion() >= 7) {
            try {
                Class<? extends Service> service =
                        Class.forName("de.talnolor.android." + "WidgetService").asSubclass(Service.class);

                Intent screenIntent = new Intent(context, service);
                screenIntent.putExtra("widget.appwidgetid", ids);
                context.startService(screenIntent);
            } catch (ClassNotFoundException cnfe) {
                Log.i("WIDGET LOG", "widget service not found");
            }
        }
    }
}
