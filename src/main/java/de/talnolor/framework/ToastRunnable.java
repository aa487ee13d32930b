/*
 * Shows the message as a toast, with a long duration if requested and a short one otherwise.
 */
package de.talnolor.framework;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final TalnolorBaseApp app;
    final String message;
    final boolean longDuration;

    ToastRunnable(final TalnolorBaseApp app, final String message, final boolean longDuration) {
        this.app = app;
        this.message = message;
        this.longDuration = longDuration;
    }

    @Override
    public void run() {
        // Toasts show plain text, so HTML breaks become newlines: "A<br>B" appears on two lines.
        final String str = message.replace("<br>", "\n");
        int duration = Toast.LENGTH_SHORT;
        if (longDuration) {
            duration = Toast.LENGTH_LONG;
        }
        Toast.makeText(app, str, duration).show();
    }
}
