/*
 * Serves the top-level destinations as a spinner adapter for the action bar and maps item picks
 * back to keys. The constructor loads keys, translated labels and icons from resource arrays;
 * setup stores them with the first key selected. getDropDownView builds each row, and getView
 * reuses it with the icon forced into the checked state. Picks reach the StringFilter listener
 * only when the key changes, and selectKey moves the bar to a key's index from code.
 */
package de.talnolor.android;

import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.b;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.Texts;

import java.util.HashSet;
import java.util.Set;

/**
 * provides a spinner to select top level fragments
 */
public class NavSpinnerAdapter implements b, SpinnerAdapter {

    private ActionBar actionBar;
    private StringFilter listener;
    private TalnolorBaseApp app;
    private String[] keys;
    private Drawable[] icons;
    private String[] labels;
    private String selectedKey;
    private int[] checkedState = new int[]{android.R.attr.state_checked};
    private int[] uncheckedState = new int[]{-android.R.attr.state_checked};
    /**
     * Observers registered by the spinner; created in setup or registerDataSetObserver, whichever
     * runs first.
     */
    private Set<DataSetObserver> observers;

    public NavSpinnerAdapter(TalnolorBaseApp activity, int korderarrayId,
                             int norderarrayId, int iconsarrayRes, StringFilter mainListener) {
        String[] korder = activity.getContext().getResources().getStringArray(korderarrayId);
        String[] norder = activity.getContext().getResources().getStringArray(norderarrayId);
        String[] order = new String[norder.length];
        for (int i = 0; i < norder.length; i++) {
            order[i] = Texts.getText(norder[i]);
        }
        TypedArray icons = activity.getContext().getResources().obtainTypedArray(iconsarrayRes);
        Drawable[] ico = new Drawable[icons.length()];
        for (int i = 0; i < icons.length(); i++) {
            ico[i] = icons.getDrawable(i);
        }
        icons.recycle();
        setup(activity, korder, order, ico, mainListener);
    }

    public void setup(TalnolorBaseApp activity, String[] keys, String[] labels,
                      Drawable[] icons, StringFilter listener) {
        if (observers == null)
            observers = new HashSet<>();
        app = activity;
        actionBar = app.getSupportActionBar();
        actionBar.c(false);
        this.keys = keys;
        // Starts on the first key, so keys must not be empty.
        selectedKey = keys[0];
        this.labels = labels;
        this.icons = icons;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null key array counts as empty here and in isEmpty.
        return keys != null ? keys.length : 0;
    }

    @Override
    public Object getItem(int key) {
        return itemAt(key);
    }

    public String itemAt(int key) {
        return keys != null ? keys[key] : null;
    }

    @Override
    public long getItemId(int key) {
        // The position doubles as the id; hasStableIds reports false, so ids may shift if setup
        // replaces the arrays.
        return (long) key;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int key, View vi, ViewGroup parent) {
        LinearLayout view = (LinearLayout) getDropDownView(key, vi, parent);
        ImageView icon = (ImageView) view.findViewById(R.id.image);
        // The closed view shows the current choice, so its icon always takes the checked state.
        icon.setImageState(checkedState, false);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return (keys == null || keys.length == 0);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver obs) {
        if (observers == null) {
            observers = new HashSet<>();
        }
        observers.add(obs);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver obs) {
        observers.remove(obs);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        LinearLayout vi;
        // Reuses a recycled row when given one; every field is rebound below, so no stale label or
        // state survives.
        if (convertView == null) {
            LayoutInflater inflater = app.getLayoutInflater();
            vi = (LinearLayout) inflater.inflate(R.layout.haf_nav_listitem, null);
        } else {
            vi = (LinearLayout) convertView;
        }
        // Fresh list layout params replace whatever the row carried, so rows fill the width and
        // wrap their height.
        AbsListView.LayoutParams lparams =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
        vi.setLayoutParams(lparams);
        ImageView icon = (ImageView) vi.findViewById(R.id.image);
        icon.setImageDrawable(icons[position]);
        TextView label = (TextView) vi.findViewById(R.id.text);
        label.setText(labels[position]);

        // Only the row whose key equals selectedKey gets the checked icon state; the negative
        // attribute in uncheckedState means not checked.
        if (keys[position].equals(selectedKey)) {
            icon.setImageState(checkedState, false);
        } else {
            icon.setImageState(uncheckedState, false);
        }

        return vi;
    }

    @Override
    public boolean a(int itemPosition, long itemId) {
        // A pick of the current key is ignored; otherwise selectedKey updates before the listener
        // runs, and false is returned in every case.
        if (keys != null && !keys[itemPosition].equals(selectedKey)) {
            selectedKey = keys[itemPosition];
            listener.matches(keys[itemPosition]);
        }
        return false;
    }

    public void selectKey(String key) {
        // Acts only in NAVIGATION_MODE_LIST and for a new key; a key not in keys leaves
        // selectedKey and the bar untouched.
        if (actionBar.c() == ActionBar.NAVIGATION_MODE_LIST && !key.equals(selectedKey)) {
            //selected Key has changed
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(key)) {
                    selectedKey = key;
                    actionBar.a(i);
                    break;
                }
            }
        }
    }
}
