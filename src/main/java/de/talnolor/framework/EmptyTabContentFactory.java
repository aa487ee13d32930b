/*
 * Gives every tab, whatever its tag, a fresh blank View with zero minimum width and height as its
 * TabHost content, built from the context passed in.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

class EmptyTabContentFactory implements TabHost.TabContentFactory {

    final TabFragmentPage owner;

    public EmptyTabContentFactory(TabFragmentPage owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    private final Context context;

    @Override
    public View createTabContent(String tag) {
        View v = new View(context);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }

}
