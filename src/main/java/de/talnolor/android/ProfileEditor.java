/*
 * Handles the edit-profile action. Navigation is switched off, a ProfileInitializer runs on the UI
 * thread while this thread waits, and then the profile field is checked. The intent counts as
 * handled only if that field is non-null, and only then is it navigated to.
 */
package de.talnolor.android;

import android.content.Intent;
import android.view.MenuItem;

import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TicketProfileScreen;

public class ProfileEditor extends TalnolorApp
{
    TicketProfileScreen profile;

    @Override
    public boolean handleIntent()
    {
        boolean handled = false;
        Intent intent = getIntent();

        if (intent != null && intent.getAction() != null)
        {
            if ("de.talnolor.android.ACTION_EDIT_PROFILE".equals(intent.getAction()))
            {
                setNavEnabled(false);
                runOnUiThreadAndWait(new ProfileInitializer(this));

                if (profile != null)
                {
                    navigateTo(profile, null, "other", 12);
                }

                handled = profile != null;
            }
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item is consumed here with no action, and any other item goes to the
        // superclass.
        return item.getItemId() == android.R.id.home ? true : super.onOptionsItemSelected(item);
    }
}
