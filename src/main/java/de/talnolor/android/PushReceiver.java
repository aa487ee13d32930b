/*
 * Receives C2DM callbacks and turns them into server calls or status-bar notifications. A push
 * message whose sid is not among the locally known subscriptions is unsubscribed on the server. A
 * known one requests a refresh of that subscription and shows a notification that reopens the
 * starter activity. Registration errors become a notification leading to system settings or the
 * starter, and a new token is sent to the server. The receiver serves as its own AppContext,
 * giving framework code a Context and config but no app UI.
 */
package de.talnolor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.Texts;
import de.talnolor.main.PushException;
import de.talnolor.main.PushSubscriptionScreen;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

/**
 * Klasse, um C2DM-Registrierungen und Meldungen auf dem Mobilgerät zu
 * empfangen.
 */
public class PushReceiver extends C2DMBaseReceiver implements AppContext
{

    /**
     * Entscheidet, was bei einer Nachricht geschehen soll. Je nach Push-ID
     * wird entweder eine Notification ausgegeben oder die Anmeldung am
     * Server aufgehoben.
     * 
     * @param intent
     *            Intent der empfangenen Nachricht.
     */
    @Override
    protected void onMessage(Context context, Intent intent)
    {
        // Texts are loaded first because the notification title and text below are looked up from
        // them.
        Texts.loadTexts(this);
        String idText = intent.getStringExtra("sid");
        // The sid extra decides the branch, so the same value is later parsed as the notification
        // id.
        if (!PushSubscriptionScreen.containsId(this, idText))
        {
            try
            {
                // The sid text is parsed as a decimal integer for the server call; a PushException
                // is swallowed, so an unknown sid yields no notification either way.
                PushSubscriptions.unsubscribe(this, new HttpRequestTask(this), Integer.parseInt(idText));
            }
            catch (PushException e)
            {

            }
        }
        else
        {
            // The cast selects the AppContext overload of requestRefresh for this receiver.
            PushSubscriptionScreen.requestRefresh((AppContext) this, idText);
            long when = System.currentTimeMillis();

            String title = Texts.getText("PUSH_NOTI_TITLE");
            String origin = intent.getStringExtra("origin");
            String destination = intent.getStringExtra("destination");
            int id = Integer.parseInt(intent.getStringExtra("sid"));
            // Origin and destination fill the placeholders of the localized text in that order;
            // for example a pattern "%s - %s" with "A" and "B" gives "A - B".
            String text = String.format(Texts.getText("PUSH_NOTI_TEXT"), origin, destination);
            Intent newIntent = new Intent(this, TalnolorStarter.class);
            newIntent.setAction("de.talnolor.android.PUSH_NOTIFICATION");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Copying all extras passes sid, origin and destination on to the starter activity.
            newIntent.putExtras(intent.getExtras());
            // Using the sid as request code keeps one pending intent per subscription;
            // FLAG_UPDATE_CURRENT makes a later message for the same sid replace the stored
            // extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, id, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification(de.talnolor.android.dbzugradarpv.R.drawable.haf_push_info_icon, text, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.setLatestEventInfo(context, title, text, contentIntent);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The sid is also the notification id, so a new message for a subscription replaces
            // its earlier notification instead of adding one.
            nm.notify(id, notification);

        }

    }

    /**
     * Wird aufgerufen, wenn ein Fehler auftritt. Gibt eine Fehlermeldung aus,
     * um dem Nutzer Probleme mit der Registrierung anzuzeigen.
     * 
     * @param errorId
     *            Fehlercode.
     */
    @Override
    protected void onError(Context context, String errorId)
    {
        Texts.loadTexts(this);
        // These defaults remain for any error id not matched below, together with the intent that
        // opens the starter.
        String shortText = "Standard-Message";
        String title = "Allgemeiner Fehler";
        String text = "Push nicht eingerichtet.";

        Intent notifyIntent = new Intent(context, TalnolorStarter.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.setAction(Intent.ACTION_MAIN);

        if (errorId.equals("ACCOUNT_MISSING"))
        {
            shortText = Texts.getText("PUSH_REG_ERROR_TITLE");
            title = Texts.getText("PUSH_REG_ERROR_TITLE");
            text = Texts.getText("PUSH_REG_ERROR_ACCOUNT");
            // The starter intent is replaced, so tapping opens the add-account screen of the
            // system settings.
            notifyIntent = new Intent();
            notifyIntent.setAction(Settings.ACTION_ADD_ACCOUNT);
        }
        else if (errorId.equals("AUTHENTICATION_FAILED"))
        {
            shortText = Texts.getText("PUSH_REG_ERROR_TITLE");
            title = Texts.getText("PUSH_REG_ERROR_TITLE");
            text = Texts.getText("PUSH_REG_ERROR_PASSWORD");
            notifyIntent = new Intent();
            notifyIntent.setAction(Settings.ACTION_SYNC_SETTINGS);
        }
        else if (errorId.equals("TOO_MANY_REGISTRATIONS"))
        {
            shortText = Texts.getText("PUSH_REG_ERROR_TITLE");
            title = Texts.getText("PUSH_REG_ERROR_TITLE");
            text = Texts.getText("PUSH_REG_ERROR_MANY");
            notifyIntent = new Intent();
            notifyIntent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

        }
        else if (errorId.equals("PHONE_REGISTRATION_ERROR"))
        {
            // Only the texts change for this error; tapping still opens the starter.
            shortText = Texts.getText("PUSH_REG_ERROR_TITLE");
            title = Texts.getText("PUSH_REG_ERROR_TITLE");
            text = Texts.getText("PUSH_REG_ERROR_PHONE");
        }
        // Request code 0 and notification id 0 below mean each error replaces the previous error
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
        // A when value of 0 is passed instead of the current time.
        Notification notification = new Notification(de.talnolor.android.dbzugradarpv.R.drawable.haf_push_info_icon, shortText, 0L);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, text, pendingIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notification);
    }

    @Override
    protected void onRegistered(Context context, String token)
    {
        // The token is sent through a new HttpRequestTask; the result is only logged, with no
        // retry.
        boolean success = PushSubscriptions.registerToken(this, new HttpRequestTask(this), token);
        if (success)
            Log.i("Talnolor Push", "keydaten aktualisiert");
        else
            Log.e("Talnolor Push", "keyupdate fehlgeschlagen");
    }

    @Override
    protected void onUnregistered(Context context)
    {
        Log.i("Talnolor Push", "unregistered");
    }


    /**
     * The receiver itself is the Context handed to framework code.
     */
    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * Framework code that asks for the app from this context gets an
     * UnsupportedOperationException.
     */
    @Override
    public TalnolorApp getTalnolorApp()
    {
        // The receiver has no activity, so anything needing the app UI fails here.
        throw new UnsupportedOperationException("No UI Context");
    }

    @Override
    public TalnolorConfig getController()
    {
        // The config is built from this receiver by TalnolorConfig.create on every call.
        return TalnolorConfig.create(this);
    }
}
