/*
 * Runs a single HTTP request on a worker thread while the calling thread blocks in fetch, then
 * hands back the body, streams it byte by byte into an XmlStreamParser, or rethrows the failure.
 * fetch stores the url, headers, consumer and splitQuery in fields, starts a thread on this object
 * and waits. run calls executeRequest, which may move the query string into a POST body, follows
 * redirects through openConnection2, prepareRequest and getRedirectUrl, and finally calls
 * readResponse. The worker puts its outcome in result or error and notifies the waiter. cancel
 * sets a flag and starts another thread on run, which wakes the waiter and closes the shared
 * connection and streams.
 */
package de.talnolor.framework;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import de.talnolor.main.TalnolorException;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.XmlStreamParser;

/**
 * Each instance handles one request at a time, because fetch is synchronized and holds the monitor
 * except while it waits.
 */
public final class HttpRequestTask implements Runnable {
    private String url;
    /**
     * String keys mapped to String values; each pair becomes a request property on every
     * connection, redirected ones included.
     */
    private Hashtable headers;
    /**
     * When set, the response bytes go to it and fetch returns null instead of a byte array.
     */
    private XmlStreamParser charConsumer;
    /**
     * The connection and both streams are shared between the request thread and the cancel thread,
     * which closes them through closeConnections.
     */
    private HttpURLConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream responseStream = null;
    /**
     * Written by the request thread and read by fetch after wait returns; for a finished request
     * at most one of error and result is set.
     */
    private Exception error = null;
    private byte[] result = null;
    /**
     * Set only by cancel and never cleared, so after a cancel every later fetch on this instance
     * throws the cancel exception at once.
     */
    private boolean cancelled = false;
    /**
     * When false, a query after the first character of the URL is sent as a POST body instead; see
     * executeRequest.
     */
    private boolean splitQuery = false;
    private AppContext context;


    /**
     * Constructor for the HttpRequestTask object
     */
    public HttpRequestTask(AppContext talnolorApp) {
        context = talnolorApp;
    }


    /**
     * Downloads the given url.
     * @param   url
     *
     * @return  The response array of bytes
     * @throws TalnolorException
     */
    public byte[] fetch(String url) {
        // Same as fetch(url, null): no extra headers, no consumer and splitQuery false, so a query
        // string is posted.
        return fetch(url, null);
    }


    /**
     * Downloads the given url with additional request headers.
     * @param   url
     * @param   headers
     *
     * @return  The response array of bytes
     * @throws TalnolorException
     */
    public byte[] fetch(String url, Hashtable headers) {
        return fetch(url, headers, null);
    }


    /**
     * Downloads the given url with additional request headers.
     * @param   url
     * @param   headers
     * @param   charConsumer    receives the response characters instead of returning them
     *
     * @return  The response array of bytes
     * @throws TalnolorException
     */
    private byte[] fetch(String url, Hashtable headers, XmlStreamParser charConsumer) {
        // Always passes splitQuery false.
        return fetch(url, headers, charConsumer, false);
    }


    /**
     * Runs the request in a separate thread and waits for its result.
     *
     * @return  The response array of bytes
     * @throws TalnolorException
     */
    public synchronized byte[] fetch(String url, Hashtable headers, XmlStreamParser charConsumer, boolean splitQuery) {
        // Network state and the cancel flag are checked before any thread starts, so an offline
        // device or a cancelled task fails without opening a connection.
        try {
            if (!AppHelper.isNetworkConnected(context)) {
                throw new TalnolorException(18, "offline", url);
            }

            if (cancelled) {
                throw new TalnolorException(8, "cancel", url);
            }
            this.splitQuery = splitQuery;
            this.url = url;
            this.headers = headers;
            this.charConsumer = charConsumer;
            this.error = null;
            this.result = null;
            // The thread starts while this method still holds the monitor, so the worker's
            // synchronized notify cannot run until wait releases it, and the wake-up is not lost.
            new Thread(this).start();
            try {
                // wait releases the monitor, which lets cancel run meanwhile; it returns on the
                // worker's notify or on the cancel thread's notify, and an interrupt is swallowed.
                wait();
            } catch (Exception ex) {
            }
            // A cancel takes precedence over a result that may already have arrived.
            if (cancelled) {
                throw new TalnolorException(8, "cancel", url);
            }
            // The error and result fields are reset before each request, so a later fetch on
            // the same instance does not see an earlier error again.
            if (error != null) {
                TalnolorException talnolorException = null;
                IllegalArgumentException arg = null;
                if (error instanceof TalnolorException) {
                    talnolorException = (TalnolorException) error;
                } else if (error instanceof IllegalArgumentException) {
                    arg = (IllegalArgumentException) error;
                } else {
                    // Checked exceptions other than TalnolorException reach the caller as
                    // IllegalArgumentException carrying an "error:" prefix. A null message falls
                    // back to toString(), so the text is never "error:null".
                    String errMsg = error.getMessage();
                    if (errMsg == null) {
                        errMsg = error.toString();
                    }
                    arg = new IllegalArgumentException("error:" + errMsg);
                }
                if (talnolorException != null) {
                    throw talnolorException;
                } else {
                    throw arg;
                }
            } else if (this.result != null) {
                // The field is cleared once handed out, so this task keeps no reference to the
                // array.
                byte[] res = this.result;
                this.result = null;
                return res;
            } else if (this.charConsumer != null) {
                // With a consumer the body was already streamed into it, so the consumer field is
                // cleared and null returned.
                this.charConsumer = null;

                return null;
            }
            throw new TalnolorException(15, "unknown state", url);
        } catch (Throwable t) {
            // Lets TalnolorException and any other Throwable leave this method without a throws
            // clause.
            throw rethrowUnchecked(t);
        }
    }


    /**
     *
     * @return  The response array of bytes
     * @throws TalnolorException
     */
    private byte[] executeRequest(String url) throws TalnolorException {
        String postParams = null;
        int qPos = url.indexOf('?');
        if (!splitQuery && qPos > 0) {
            postParams = url.substring(qPos + 1);
            url = url.substring(0, qPos);
        }
        if (postParams != null && !postParams.startsWith("<")) {
            String s = context.getController().getConfig("GETPARAMS");
            if (s != null) {
                Vector params = new Vector();
                String[] sa = TalnolorUtils.split(s, ",");
                for (int ii = 0; ii < sa.length; ii += 1) {
                    params.addElement(sa[ii].trim());
                }
                sa = TalnolorUtils.split(postParams, "&");
                StringBuffer tmpPostParams = new StringBuffer();
                StringBuffer tmpGetParams = new StringBuffer();
                for (int ii = 0; ii < sa.length; ii += 1) {
                    String param = sa[ii];
                    // Blank segments, as from a doubled "&&", are dropped.
                    if (param.trim().length() == 0) {
                        continue;
                    }
                    int ix = param.indexOf('=');
                    if (ix >= 0) {
                        param = param.substring(0, ix);
                    }
                    if (params.contains(param)) {
                        tmpGetParams.append(sa[ii]).append('&');
                    } else {
                        tmpPostParams.append(sa[ii]).append('&');
                    }
                }
                // The trailing '&' is removed; if every parameter moved to the query, the body
                // becomes null and no POST body is sent.
                if (tmpPostParams.length() > 0) {
                    tmpPostParams.setLength(tmpPostParams.length() - 1);
                    postParams = tmpPostParams.toString();
                } else {
                    postParams = null;
                }
                if (tmpGetParams.length() > 0) {
                    tmpGetParams.setLength(tmpGetParams.length() - 1);
                    url = url + "?" + tmpGetParams.toString();
                }
            }
        }
        try {
            // Each pass opens a new connection to the current URL, sends the headers and any body
            // again, and gets the next Location from getRedirectUrl; the loop ends on a
            // non-redirect response, leaving connection on that final response for readResponse.
            while (url != null) {
                openConnection2(url);

                // Checked between passes, so a cancel stops redirect following; the exception
                // carries the original URL.
                if (cancelled) {
                    throw new TalnolorException(8, "cancel", this.url);
                }

                // With the setting DBVERSIONSTRING present, the agent is the http.agent system
                // property (or PushSubscription's agent when it is unset) joined by ';' to
                // TicketsMenu's agent; otherwise AppHelper builds it.
                if (context.getController().hasKey("DBVERSIONSTRING")) {
                    String ua = java.lang.System.getProperty("http.agent", de.talnolor.framework.PushSubscription.getUserAgent(context)) + ";" + TicketsMenu.getUserAgent(context);
                    connection.setRequestProperty("User-Agent", ua);
                } else {
                    connection.setRequestProperty("User-Agent", AppHelper.buildUserAgent(context));
                }
                outputStream = prepareRequest(postParams);
                url = getRedirectUrl();
            }
            return readResponse();
        } finally {
            // close all still active connections
            try {
                // readResponse closes the response stream itself; this closes the request side and
                // the connection whether the request succeeded or failed.
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
            }
            outputStream = null;
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ex) {
            }
            connection = null;
        }
    }


    /**
     *
     * @param   url
     * @throws TalnolorException
     */
    private void openConnection2(String url) throws TalnolorException {
        try {
            // Any failure here, including a URL whose connection is not an HttpURLConnection, is
            // wrapped with code 1 and the failing URL.
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
        } catch (Exception ex) {
            throw new TalnolorException(1, ex, url);
        }
    }


    /**
     * Sets the request headers and writes the post parameters, if any.
     *
     * @param   postParams
     *
     * @return  the output stream of the connection
     * @throws TalnolorException
     */
    private OutputStream prepareRequest(String postParams) throws TalnolorException {
        try {
            // Headers are applied before the method and body, since request properties cannot be
            // set once the connection is open.
            if (headers != null) {
                Enumeration e = headers.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = (String) headers.get(key);
                    connection.setRequestProperty(key, value);
                }
            }
        } catch (Exception ex) {
            throw new TalnolorException(11, ex, url);
        }
        // Without a body the connection keeps its default method, GET.
        if (postParams != null) {
            try {
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                outputStream = connection.getOutputStream();
                byte[] body;
                // The body is UTF-8 only when extra headers are given. Without headers it goes
                // through TalnolorUtils.toBytes.
                if (headers != null) {
                    try {
                        body = postParams.getBytes("UTF-8");
                    } catch (Exception ex) {
                        body = TalnolorUtils.toBytes(postParams);
                    }
                } else {
                    body = TalnolorUtils.toBytes(postParams);
                }
                outputStream.write(body);
            } catch (Exception ex) {
                ex.printStackTrace();
                // SSL failures while opening or writing the output stream get their own code, 17,
                // apart from other write failures.
                if (ex instanceof SSLException) {
                    throw new TalnolorException(17, ex, url);
                } else {
                    throw new TalnolorException(2, ex, url);
                }
            }
        }
        return outputStream;
    }


    /**
     *
     * @throws TalnolorException
     * @return The redirect url if available
     */
    private String getRedirectUrl() throws TalnolorException {

        boolean redirect = false;
        String url = null;

        int responseCode = -1;
        try {
            // getResponseCode sends the request and waits for the status line, so connection and
            // handshake failures surface here.
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            // A failure whose message mentions "certificate" is reported with code 17 and a retry
            // count of 8 set on the exception; any other Exception gets code 10, and an Error gets
            // code 10 with only its text.
            if ((e.getMessage() != null) && (e.getMessage().indexOf("certificate") != -1)) {
                TalnolorException he = new TalnolorException(17, e, this.url);
                he.setRetries(8);
                throw he;
            } else {
                throw new TalnolorException(10, e, this.url);
            }
        } catch (Throwable e) {
            throw new TalnolorException(10, e.toString(), this.url);
        }

        // redirection can be HTTP_MOVED_PERM (301), HTTP_MOVED_TEMP (302), HTTP_SEE_OTHER (303) or 307
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            redirect = true;
        }

        if (redirect) {
            try {
                url = connection.getHeaderField("Location");
                if (url == null) {
                    // A redirect without a Location header is an error, not the end of the loop.
                    throw new TalnolorException(9, "redirect is null", this.url);
                }
                // A relative Location is resolved against the current URL, keeping its scheme,
                // host and port.
                if (url.startsWith("/")) {
                    url = new URL(connection.getURL(), url).toString();
                }
                // Only the redirecting connection is closed; executeRequest then opens a fresh one
                // to the new URL and calls prepareRequest with the same body.
                connection.disconnect();
            } catch (Exception ex1) {
                throw new TalnolorException(9, ex1, this.url);
            }
        }
        // null means no redirect, which ends the loop in executeRequest.
        return url;
    }


    /**
     * Reads the response, either into a byte array or into the char consumer.
     *
     * @return  The response array of bytes
     * @throws TalnolorException
     */
    private byte[] readResponse() throws TalnolorException {
        byte[] response = null;
        try {
            // Get the response from the server
            try {
                // HttpURLConnection throws FileNotFoundException for statuses such as 404; the
                // error stream then supplies the body, so an error page is returned like a normal
                // response.
                responseStream = connection.getInputStream();
            } catch (Exception ex2) {
                // the body of an error response can be read from the error stream
                if (ex2 instanceof FileNotFoundException) {
                    try {
                        responseStream = connection.getErrorStream();
                    } catch (Exception ex3) {
                        throw new TalnolorException(3, ex2, url);
                    }
                } else {
                    throw new TalnolorException(3, ex2, url);
                }
            }
            if (charConsumer == null) {
                int contentLength = 0;
                try {
                    // The value is -1 when the server sends no length, which leads to the buffered
                    // branch below.
                    contentLength = connection.getContentLength();
                } catch (Exception e) {
                    throw new TalnolorException(4, e, url);
                }
                // the content length of gzipped data does not match the number of decompressed bytes,
                // so it is ignored for gzipped streams
                if (responseStream instanceof GZIPInputStream) {
                    contentLength = 0;
                }
                // With a known length, one array of exactly that size is filled in place;
                // otherwise 1 KB chunks are collected and copied out at the end.
                if (contentLength > 0) {
                    try {
                        response = new byte[contentLength];
                        int ix = 0;
                        do {
                            int ii = responseStream.read(response, ix, contentLength - ix);
                            if (ii == -1) {
                                break;
                            }
                            ix += ii;
                        } while (true);
                        // Example: a declared length of 1000 with only 800 bytes before end of
                        // stream gives code 6 with both counts in the message.
                        if (ix != contentLength) {
                            throw new TalnolorException(6, "Wrong download length: got " + ix + ", expected " + contentLength, url);
                        }
                    } catch (OutOfMemoryError ex) {
                        // OutOfMemoryError, as from a very large declared length, becomes a
                        // TalnolorException with code 16, so run can catch it and fetch reports
                        // it.
                        throw new TalnolorException(16, ex.toString(), url);
                    } catch (Exception ex) {
                        throw new TalnolorException(5, ex, url);
                    }
                } else {
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    try {
                        byte[] tmp = new byte[1024];
                        int c;
                        while ((c = responseStream.read(tmp)) != -1) {
                            result.write(tmp, 0, c);
                        }
                        response = result.toByteArray();
                        result.close();
                    } catch (OutOfMemoryError ex) {
                        throw new TalnolorException(16, ex.toString(), url);
                    } catch (Exception ex) {
                        throw new TalnolorException(7, ex, url);
                    }
                }

                if (response != null) {
                    int ix = response.length;
                }
            } else {
                try {
                    byte[] tmp = new byte[1024];
                    int rcount = 0;
                    int ix;

                    while ((ix = responseStream.read(tmp)) != -1) {
                        rcount += ix;
                        for (int j = 0; j < ix; j += 1) {
                            // Each byte reaches the consumer as a char from 0 to 255, with no
                            // multi-byte decoding, so UTF-8 text arrives as separate bytes.
                            charConsumer.processChar((char) (tmp[j] & 0xff));
                        }
                    }


                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the parser passes through unchanged, and
                    // other runtime exceptions become IllegalArgumentException with the same
                    // message; fetch rethrows these as they are.
                    e.printStackTrace();

                    throw e;
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException(ex.getMessage());
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();

                    throw new TalnolorException(16, ex.toString(), url);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    throw new TalnolorException(7, ex, url);
                }
            }
        } finally {
            // close all still active connections
            try {
                // Closed and cleared on every path, so a later request on this instance starts
                // without an open response stream.
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (Exception ex) {
            }
            responseStream = null;
        }
        return response;
    }


    /**
     * cancel the loop that connects asynchron
     */
    public synchronized void cancel() {
        // The thread started here sees the flag in run and wakes the fetch that is waiting.
        cancelled = true;
        new Thread(this).start();
    }


    /**
     * Closes all open streams and the connection.
     */
    private void closeConnections() {
        // Each close is tried on its own with failures ignored, so one failing close does not skip
        // the others; all three fields end as null.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ex) {
        }
        outputStream = null;
        try {
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Exception ex) {
        }
        responseStream = null;
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception ex) {
        }
        connection = null;
    }


    /**
     * Executes the request, or closes the connection after a cancel, and wakes up the waiting caller.
     */
    @Override
    public void run() {
        // After a cancel the waiter is notified first, so the caller is released at once, and only
        // then is the connection of the running request closed.
        if (cancelled) {
            synchronized (this) {
                notify();
            }
            closeConnections();
        } else {
            // Any Exception is stored in error for fetch to sort; notify comes only after result
            // or error has been written.
            try {
                result = executeRequest(url);
            } catch (Exception ex) {
                error = ex;
            }
            synchronized (this) {
                notify();
            }
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }


    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw, and the method never returns.
        throw (T) thrown;
    }
}
