/*
 * Runs a worker Runnable on its own thread while an info message is shown, and exposes
 * cancellation through an HttpRequestTask. The constructor starts a DelayedStarter; after its
 * pause it starts the worker and a thread running run(), which waits for the worker and then hides
 * the info.
 */
package de.talnolor.android.livemap2;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.CancellableRequest;

class ThreadedTask implements CancellableRequest, Runnable {
    final LiveMapScreen owner;
    HttpRequestTask loader;
    String name;
    Thread worker;

    public ThreadedTask(LiveMapScreen owner, AppContext context, String name, Runnable worker) {
        this.owner = owner;
        this.name = name;
        this.loader = new HttpRequestTask(owner.talnolorContext);
        this.worker = new Thread(worker);
        // The task starts from the constructor, so it is under way as soon as it is built.
        new Thread(this.createStarter()).start();
    }

    public void cancel() {
        // Only the loader is cancelled and the info hidden at once; the worker thread is not
        // interrupted.
        this.loader.cancel();
        this.owner.hideInfo();
    }

    private Runnable createStarter() {
        return new DelayedStarter(this);
    }

    @Override
    public void setStatusText(String s) {
        this.owner.showInfo(s);
    }

    @Override
    public boolean isCancelled() {
        return this.loader.isCancelled();
    }

    @Override
    public HttpRequestTask getConnection() {
        return this.loader;
    }

    @Override
    public void run() {
        try {
            // Joining the worker makes hideInfo run only after it finishes; an interrupted wait
            // cancels the loader instead.
            this.worker.join();
        } catch (InterruptedException e) {
            this.loader.cancel();
        }
        this.owner.hideInfo();
    }
}
