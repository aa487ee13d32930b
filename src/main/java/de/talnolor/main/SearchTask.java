/*
 * Holds a context, a connection request, a fragment callback and a progress string, all fixed at
 * construction, so that running it later calls ConnectionRequestTask.startSearchInternal with
 * exactly those four values.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Runnable that starts a search with the parameters it holds.
 */
final class SearchTask implements Runnable
{

    @Override
    public void run()
    {
        ConnectionRequestTask.startSearchInternal(context, request, callback, progressVds);
    }

    final AppContext context;
    final ConnectionRequest request;
    final TalnolorFragment callback;
    final String progressVds;

    SearchTask(AppContext ctx, ConnectionRequest conReq, TalnolorFragment cb, String pVds)
    {
        context = ctx;
        request = conReq;
        callback = cb;
        progressVds = pVds;
    }
}
