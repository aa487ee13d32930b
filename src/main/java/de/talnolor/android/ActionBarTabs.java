/*
 * Builds one action bar tab per key from resource arrays and maps tab callbacks back to those
 * keys. Tabs are added in key order, so the index from tab.a() is the index into keys, and the
 * StringFilter listener hears only changes of selectedKey.
 */
package de.talnolor.android;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.c;
import android.support.v7.app.d;

import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.Texts;

/**
 * provides action bar tabs to select top level fragments
 */
public class ActionBarTabs implements d {

    private ActionBar actionBar;
    private StringFilter listener;
    private TalnolorBaseApp app;
    /**
     * Tab callbacks index this by tab.a(), so it must stay aligned with the tabs added in setup.
     */
    private String[] keys;
    private String selectedKey;

    public ActionBarTabs(TalnolorBaseApp activity, int korderarrayId,
                         int norderarrayId, int iconsId, String selectedTab, StringFilter mainListener) {
        String[] korder = activity.getContext().getResources().getStringArray(korderarrayId);
        String[] norder = activity.getContext().getResources().getStringArray(norderarrayId);
        String[] order = new String[norder.length];
        for (int i = 0; i < norder.length; i++) {
            order[i] = Texts.getText(norder[i]);
        }
        Drawable[] icons;
        // An iconsId of -1 gives an empty array, and setup then adds every tab without an icon.
        if (iconsId != -1) {
            TypedArray tarray = activity.getContext().getResources().obtainTypedArray(iconsId);
            icons = new Drawable[tarray.length()];
            for (int i = 0; i < tarray.length(); i++) {
                icons[i] = tarray.getDrawable(i);
            }
            tarray.recycle();
        } else {
            icons = new Drawable[0];
        }
        setup(activity, korder, order, icons, selectedTab, mainListener);
    }

    private void setup(TalnolorBaseApp activity, String[] keys, String[] labels,
                       Drawable[] icons, String selectedTab, StringFilter listener) {
        app = activity;
        actionBar = app.getSupportActionBar();
        actionBar.f();
        selectedKey = selectedTab;
        this.keys = keys;
        this.listener = listener;
        for (int i = 0; i < keys.length; i++) {
            // When icons exist, icons[i] pairs with keys[i], so there must be at least as many
            // icons as keys.
            if (icons.length > 0) {
                addTab(keys[i], labels[i], icons[i]);
            } else {
                addTab(keys[i], labels[i], null);
            }
        }
        if (actionBar.c() == ActionBar.NAVIGATION_MODE_TABS) {
            actionBar.c(true);
        }
    }

    private void addTab(String key, String label, Drawable drawable) {
        if (actionBar != null) {
            c tab = actionBar.e().a(label)
                    .a(this);
            if (drawable != null) {
                tab.a(drawable);
            }
            // Only the tab whose key equals selectedKey is flagged: keys "a", "b" with selectedTab
            // "b" flag the second tab.
            actionBar.a(tab, key.equals(selectedKey));
        }
    }

    public void selectKey(String key) {
        // Does nothing outside NAVIGATION_MODE_TABS; a missing key, or one already at index a(),
        // leaves the bar unchanged.
        if (keys == null || actionBar == null || actionBar.c() != ActionBar.NAVIGATION_MODE_TABS) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key) && i != actionBar.a()) {
                actionBar.a(i);
                break;
            }
        }
    }

    @Override
    public void c(c tab, ap transaction) {
        // Opens the tab's stack later through the app instead of notifying the listener.
        app.openStackLater(keys[tab.a()]);
    }

    @Override
    public void a(c tab, ap transaction) {
        String key = keys[tab.a()];
        // Repeated reports of the same key call the listener only once.
        if (!selectedKey.equals(key)) {
            selectedKey = key;
            listener.matches(key);
        }
    }

    @Override
    public void b(c tab, ap transaction) {
    }
}
