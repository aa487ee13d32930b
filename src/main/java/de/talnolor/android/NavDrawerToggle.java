/*
 * Keeps the action bar title in step with the drawer: b shows the current fragment's title or the
 * selected key's label, one a shows the app name, and the offset a re-layers the moving view.
 */
package de.talnolor.android;

import android.app.Activity;
import android.support.v4.app.a;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.TalnolorFragment;

class NavDrawerToggle extends a {
    final NavDrawerController owner;

    NavDrawerToggle(NavDrawerController controller, Activity activity,
                    DrawerLayout layout, int i, int j, int k) {
        super(activity, layout, i, j, k);
        owner = controller;
    }

    @Override
    public void b(View view) {
        TalnolorFragment frag = owner.app.getCurrentFragment();
        if (frag != null && !frag.hidesTitle() && frag.getTitle2() != null && frag.getTitle2().length() > 0) {
            owner.setTitle(frag.getTitle2());
        } else {
            // Falls back to the label of the controller's selectedKey, which labelFor needs to be
            // in its keys.
            owner.setTitle(owner.labelFor(owner.selectedKey));
        }
    }

    @Override
    public void a(View view) {
        String title = owner.app.getResources().getString(R.string.haf_app_name);
        owner.setTitle(title);
    }

    @Override
    public void a(View view, float offset) {
        super.a(view, offset);
        // After the superclass handles the offset, the view is raised above its siblings and a
        // layout pass makes the new order show.
        owner.drawerLayout.bringChildToFront(view);
        owner.drawerLayout.requestLayout();
    }
}
