/*
 * Reports a stopover or route request back to its StopoverInfoScreen. Cancellation and the
 * connection come from the wrapped HttpRequestTask. Status codes and errors become dialogs on the
 * owner's app unless the owner has errors suppressed. Status text and raw data callbacks are
 * ignored.
 */
package de.talnolor.main;

import de.talnolor.framework.AppHelper;

/** callback to display messages from server depending on context */
class RgRequestListener implements FeedCallback {
    /**
     * Its suppressErrors flag is read on every status and error, so a change on the screen also
     * applies to requests already running.
     */
    final StopoverInfoScreen owner;

    private de.talnolor.framework.HttpRequestTask request = null;

    public RgRequestListener(StopoverInfoScreen owner,
            de.talnolor.framework.HttpRequestTask request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void setStatusText(String text) {
        // ignore
    }

    @Override
    public boolean isCancelled() {
        return request.isCancelled();
    }

    @Override
    public de.talnolor.framework.HttpRequestTask getConnection() {
        return this.request;
    }

    @Override
    public void onStatus(int code, String msg) {
        // Codes other than -1 and -3 are ignored, and so is every code while the owner suppresses
        // errors.
        if (owner.suppressErrors) {
            return;
        }

        // -1 shows the message, -3 (a client update is required) the update prompt.
        if (code == -1) {
            owner.talnolorContext.getTalnolorApp().dispatchAction(
                    new de.talnolor.framework.MessageDialog(owner.talnolorContext, de.talnolor.framework.Texts
                            .getText("CAP_ERROR"), msg, owner,
                            2));

        } else if (code == -3) {
            de.talnolor.framework.MarketUpdateHandler
                    .askForUpdate(owner.talnolorContext, owner,
                            2);
        }
    }

    @Override
    public void onError(TalnolorException error) {
        // No dialog is shown while AppHelper.busy is set, on top of the owner's own suppression.
        if (!owner.suppressErrors && !AppHelper.busy) {
            owner.talnolorContext.getTalnolorApp().dispatchAction(
                    error.createErrorDialog(owner.talnolorContext, owner,
                            2));
        }
    }

    @Override
    public void onData(byte[] data) {
        // ignore
    }
}
