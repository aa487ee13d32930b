/*
 * Creates a TicketProfileScreen for the editor and stores it in the editor's profile field when
 * run.
 */
package de.talnolor.android;

import de.talnolor.main.TicketProfileScreen;

class ProfileInitializer implements Runnable {
    final ProfileEditor editor;

    ProfileInitializer(ProfileEditor host) {
        editor = host;
    }

    @Override
    public void run() {
        editor.profile = new TicketProfileScreen(editor);
    }
}
