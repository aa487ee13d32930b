/*
 * Wires a navigation drawer list to an activity and turns row clicks into key notifications for a
 * StringFilter listener. The constructor loads keys, translated labels and icons from resource
 * arrays; setup finds the drawer views, attaches a NavDrawerAdapter and a NavDrawerToggle, and
 * starts with the first key selected. The adapter and toggle read keys, labels, icons,
 * selectedKey, drawerList and app directly, so these fields are shared package state. Lock mode
 * follows visible and enabled until disable is called.
 */
package de.talnolor.android;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.a;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.Texts;

import java.util.Arrays;

/**
 * Provides a navigation drawer to an Activity
 */
public class NavDrawerController implements AdapterView.OnItemClickListener {

    ListView drawerList;
    DrawerLayout drawerLayout;
    String[] keys;
    String[] labels;
    Drawable[] icons;
    String selectedKey;

    private StringFilter listener;
    private RelativeLayout drawerContainer;
    private ActionBar actionBar;
    private a drawerToggle;
    private NavDrawerAdapter adapter;
    /**
     * enabled and visible are set by callers and combined in updateLockMode; disabled is set only
     * by disable and nothing here clears it, so after it the lock mode and title stay frozen.
     */
    private boolean enabled = true, disabled = false;
    private boolean visible = true;
    TalnolorBaseApp app;

    public NavDrawerController(TalnolorBaseApp activity, int korderarrayId,
                               int norderarrayId, int iconarrayId, StringFilter filter) {
        String[] korder = activity.getContext().getResources().getStringArray(korderarrayId);
        String[] norder = activity.getContext().getResources().getStringArray(norderarrayId);
        TypedArray icons = activity.getContext().getResources().obtainTypedArray(iconarrayId);
        String[] order = new String[norder.length];
        Drawable[] ico = new Drawable[icons.length()];
        // The loop runs over the icon count and fills a label for each icon, so label and icon
        // arrays share indices with the keys.
        for (int i = 0; i < icons.length(); i++) {
            order[i] = Texts.getText(norder[i]);
            ico[i] = icons.getDrawable(i);
        }
        icons.recycle();
        setup(activity, korder, order, ico, filter);
    }

    private void setup(TalnolorBaseApp activity, String[] keys, String[] labels,
                       Drawable[] icons, StringFilter listener) {
        app = activity;
        actionBar = app.getSupportActionBar();
        this.listener = listener;
        this.keys = keys;
        // Starts on the first key, so the key array must not be empty.
        selectedKey = keys[0];
        this.labels = labels;
        this.icons = icons;
        drawerLayout = (DrawerLayout) app.findViewById(R.id.drawer_layout);
        drawerList = (ListView) app.findViewById(R.id.drawer_list);
        drawerContainer = (RelativeLayout) app.findViewById(R.id.left_drawer);
        drawerToggle = new NavDrawerToggle(this, app, drawerLayout,
                R.drawable.ic_drawer, 0, 0);
        adapter = new NavDrawerAdapter(this, app);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(this);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 3);
        drawerLayout.setDrawerListener(drawerToggle);
        actionBar.b(true);
        actionBar.d(true);
        drawerToggle.a();
    }

    String labelFor(String key) {
        // The key must be in keys; indexOf gives -1 otherwise and the array access throws.
        return labels[Arrays.asList(keys).indexOf(key)];
    }

    final void setTitle(String title) {
        // Titles are ignored in NAVIGATION_MODE_LIST and once the drawer is disabled.
        if (actionBar.c() != ActionBar.NAVIGATION_MODE_LIST && !disabled)
            actionBar.a(title);
    }

    /**
     * Show or hide the drawer indicator and update the lock mode
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        //Update the lock mode
        updateLockMode();
    }

    /**
     * Disable the drawer entirely and lock it closed.
     */
    public void disable() {
        disabled = true;
        drawerToggle.a(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
    }

    public boolean handleOption(MenuItem item) {
        return drawerToggle != null && drawerToggle.a(item);
    }

    private void updateLockMode() {
        if (drawerLayout != null && drawerToggle != null && !disabled) {
            // Locked closed only when both hidden and not enabled; e.g. visible false with enabled
            // true still leaves the drawer unlocked.
            if (!visible && !enabled)
                //Drawer is hidden
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            else
                //Drawer entirely or interactively visible, depending on enabled
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            //Set up displaying the opening arrow
            drawerToggle.a(visible);
        }
    }

    public void onConfigChanged(Configuration newConfig) {
        if (drawerToggle != null) drawerToggle.a(newConfig);
    }

    public void selectKey(String key) {
        if (drawerList != null) {
            int i;
            String label = "";
            // Checks the matching row and unchecks all others; an unknown key unchecks every row
            // and keeps the previous selectedKey.
            for (i = 0; i < keys.length; i++) {
                if (keys[i].equals(key)) {
                    selectedKey = key;
                    drawerList.setItemChecked(i, true);
                    label = labels[i];
                } else {
                    drawerList.setItemChecked(i, false);
                }
            }
            TalnolorFragment frag = app.getCurrentFragment();
            // Title order: the current fragment's non-empty title unless it hides titles, then the
            // key's label, then the app name.
            if (frag != null && !frag.hidesTitle() && frag.getTitle2() != null && frag.getTitle2().length() > 0) {
                setTitle(frag.getTitle2());
            } else if (label.length() > 0) {
                setTitle(label);
            } else {
                setTitle(app.getResources().getString(R.string.haf_app_name));
            }
        }
    }

    public void toggleDrawer() {
        if (isDrawerOpen())
            drawerLayout.i(drawerContainer);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.j(drawerContainer);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (drawerLayout != null && drawerList != null && keys != null) {
            drawerLayout.i(drawerContainer);
            // Clicking the entry for the stack already shown does not notify the listener.
            if (!app.getCurrentStackName().equals(keys[position])) {
                listener.matches(keys[position]);
            }
        }
    }

    public void refreshList() {
        // Redraws rows so the adapter re-reads selectedKey and labels.
        drawerList.invalidateViews();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateLockMode();
    }
}
