/*
 * Shows a message box from any thread and returns only once it has been answered. If a message
 * handler is set, the title and text go to it. Otherwise an ErrorDialogRunnable is posted to the
 * UI thread of the activity given to setActivity, and the caller waits until the static responded
 * flag becomes true, then resets the flag for the next call.
 */
package de.talnolor.android;

import android.util.Log;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;

public class JNICallback {
    static AppContext activity;
    public static final Object lock = new Object();
    public static boolean responded = false;
    static String okText = Texts.getText("OK");

    private static KeyValueListener messageHandler = null;
    public static synchronized void invokeMessageBox(String title, String text) {
        Log.e(title, text);

        if (messageHandler != null) {
            messageHandler.onKeyValue(title, text);
        } else {
            // The method is synchronized and also holds lock, so only one box waits at a time.
            synchronized (lock) {
                // block until the dialog on the UI thread has answered
                final Object wait = new Object();
                activity.getTalnolorApp().runOnUiThread(new ErrorDialogRunnable(title, text, wait));

                synchronized (wait) {
                    // Interrupts are swallowed and the loop checks responded again, so only the
                    // dialog's answer ends the wait.
                    while (!responded) {
                        try {
                            wait.wait();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
                responded = false;
            }
        }
    }

    public static void setActivity(AppContext c) {
        activity = c;
    }
}
