package de.talnolor.android;

import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.FeedCallback;
import de.talnolor.main.TalnolorException;

/**
 * Callback of a departure request of the AR view; it has no screen to show messages on.
 */
class RequestCallback implements FeedCallback {
    private final DepartureLoader loader;
    private final HttpRequestTask fetcher;

    /**
     * Both are kept for the whole request; isCancelled asks both each time.
     */
    RequestCallback(DepartureLoader loader, HttpRequestTask fetcher) {
        this.loader = loader;
        this.fetcher = fetcher;
    }

    @Override
    public void setStatusText(String text) {
        // ignore
    }

    @Override
    public boolean isCancelled() {
        // Either cancellation stops the request: the AR loader's or the fetch's own.
        return loader.isCancelled() || fetcher.isCancelled();
    }

    @Override
    public HttpRequestTask getConnection() {
        // The fetch this callback was created with.
        return fetcher;
    }

    @Override
    public void onStatus(int code, String msg) {
        // ignore
    }

    @Override
    public void onError(TalnolorException error) {
        // ignore: loadDepartures reports the failure, and the AR view offers a retry
    }

    @Override
    public void onData(byte[] data) {
        // ignore
    }
}
