/*
 * Runnable that, when run, marks the stored request as deferred and starts a default connection
 * search for it with the owner's context and list screen.
 */
package de.talnolor.main;

class DelayedCallback implements Runnable {
    final StationBoard owner;
    final ConnectionRequest request;

    DelayedCallback(StationBoard owner, ConnectionRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        request.setDeferred(true);
        ConnectionRequestTask.startSearchWithDefaults(owner.talnolorContext, request, owner.listScreen);
    }
}
