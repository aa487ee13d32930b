package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.Texts;

/**
 * Network error with a numeric code used to pick the error message text. It is unchecked:
 * HttpRequestTask.fetch reports it without a throws clause, and its callers catch it.
 */
public final class TalnolorException extends RuntimeException {

    private int retries = 0;

    private int code;
    private String detail;
    private String path;

    public TalnolorException(int code, String detail, String path) {
        this.code = code;
        this.detail = detail;
        this.path = path;
        // Drops the query string from the path; a '?' at index 0 is kept, and a null path throws.
        int i = path.indexOf('?');
        if (i > 0) {
            this.path = path.substring(0, i);
        }
    }

    public TalnolorException(int code, Exception cause, String path) {
        // The cause's toString becomes the detail; the cause itself is not chained.
        this(code, cause.toString(), path);
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String s) {
        detail = s;
    }

    public void setRetries(int n) {
        this.retries = n;
    }

    /**
     * The message text key is "INET_ERR_" plus the code, for example INET_ERR_5.
     */
    public DialogContent createErrorDialog(AppContext ctx, PageListener listener, int mode) {
        return new MessageDialog(ctx,
                Texts.getText("INET_ERR_PRE"),
                Texts.getText("INET_ERR_" + code), listener, mode);
    }
}
