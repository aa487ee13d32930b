package de.talnolor.framework;

import de.talnolor.main.MessageCallback;

class GpsFallbackCallback implements MessageCallback {
    final GpsLocationListener owner;

    GpsFallbackCallback(GpsLocationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPageChanged(int id) {
        owner.context.getTalnolorApp().runTask(owner.screen, owner.screen, owner.requestTag, 9);
    }
}
