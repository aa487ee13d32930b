/*
 * Renders the drawer rows from the controller's keys, labels and icons, marking the row whose key
 * equals the controller's selectedKey as checked both in the list and in its icon's drawable
 * state.
 */
package de.talnolor.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;

class NavDrawerAdapter extends ArrayAdapter<String> {
    final NavDrawerController owner;
    /**
     * A negative attribute in a state set means that state is off, so these two arrays select the
     * checked and unchecked drawable states.
     */
    private int[] checkedState = {android.R.attr.state_checked};
    private int[] uncheckedState = {-android.R.attr.state_checked};

    public NavDrawerAdapter(NavDrawerController controller, AppContext ctx) {
        super((Context) ctx, 0, controller.keys);
        owner = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout vi;

        // Inflates a row only when no recycled view is offered.
        if (convertView == null) {
            LayoutInflater inflater = owner.app.getLayoutInflater();
            vi = (LinearLayout) inflater.inflate(R.layout.haf_nav_draweritem, null);
        } else {
            vi = (LinearLayout) convertView;
        }

        ImageView icon = (ImageView) vi.findViewById(R.id.image);
        icon.setImageDrawable(owner.icons[position]);

        TextView label = (TextView) vi.findViewById(R.id.text);
        label.setText(owner.labels[position]);

        // Every call rebinds the check state, so recycled rows never keep a stale check after
        // selectedKey changes.
        if (owner.keys[position].equals(owner.selectedKey)) {
            owner.drawerList.setItemChecked(position, true);
            icon.setImageState(checkedState, true);
        } else {
            owner.drawerList.setItemChecked(position, false);
            icon.setImageState(uncheckedState, true);
        }

        return vi;
    }
}
