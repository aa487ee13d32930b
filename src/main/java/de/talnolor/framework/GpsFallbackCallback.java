/*
 * Returns to the requesting screen under its tag once the GPS-not-possible message moves on to
 * another page.
 */
package de.talnolor.framework;

import de.talnolor.main.PageListener;

class GpsFallbackCallback implements PageListener {
    final GpsLocationListener owner;

    GpsFallbackCallback(GpsLocationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPageChanged(int id) {
        owner.context.getTalnolorApp().navigateTo(owner.screen, owner.screen, owner.requestTag, 9);
    }
}
