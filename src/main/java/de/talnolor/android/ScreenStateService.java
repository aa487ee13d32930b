package de.talnolor.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Service, der Bildschirm-An/Aus-Ereignisse an den
 * {@link TalnolorWidgetProvider} weiterleitet.
 */
public class ScreenStateService extends Service
{
    /**
     * BroadcastReceiver, um den Bildschirm zu beobachten und mit dem Bildschirm
     * auch die Aktualisierung zu starten / stoppen.
     */
    private BroadcastReceiver widgetReceiver = new TalnolorWidgetProvider();

    /**
     * The screen on/off broadcasts are registered in code, since they are not delivered to
     * receivers declared in the manifest.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // A fresh receiver replaces the one from the field initializer, and this same instance
        // must be passed to unregisterReceiver in onDestroy.
        widgetReceiver = new TalnolorWidgetProvider();
        registerReceiver(widgetReceiver, filter);
        Log.i("WIDGET LOG", "screen service started");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(widgetReceiver);
        Log.i("WIDGET LOG", "screen service stopped");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started service only; binding is not supported.
        return null;
    }

}
