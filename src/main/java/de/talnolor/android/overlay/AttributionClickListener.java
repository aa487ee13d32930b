/*
 * Opens a fixed web address through AppHelper, using the owning BasemapLayer's context, whenever
 * its attribution text is tapped.
 */
package de.talnolor.android.overlay;

import android.view.View;

import de.talnolor.framework.AppHelper;

class AttributionClickListener implements View.OnClickListener {

    final BasemapLayer owner;

    AttributionClickListener(final BasemapLayer owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AppHelper.openUrl(owner.appContext, "http://www.basemap.at");
    }
}
