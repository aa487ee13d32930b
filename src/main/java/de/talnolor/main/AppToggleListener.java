/*
 * Forwards every flag toggle to SettingsScreen.setAddressAccess for the held app; the address
 * argument is ignored.
 */
package de.talnolor.main;

class AppToggleListener
    implements FlagChangeListener
{

    @Override
    public void onToggle(boolean everActive, int addr)
    {
        SettingsScreen.setAddressAccess(app, everActive);
    }

    final TalnolorApp app;

    AppToggleListener(TalnolorApp hafasapp)
    {
        app = hafasapp;
    }
}
