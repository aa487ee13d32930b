/*
 * Fetches the lageplan configuration in the background and hands the raw bytes to
 * OnlineLageplanCache. startDownload starts a thread only when the setting LAGEPLAN_CONFIG_URL
 * exists; the thread's run calls download, which sends a GET to that URL with a User-Agent,
 * optional basic authorization and 10 second connect and read timeouts, reads the whole body into
 * memory and calls store. Any failure is printed and dropped, store is then not called, and the
 * caller is never told.
 */
package de.talnolor.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.OnlineLageplanCache;

public class LagePlanDownloader implements Runnable {

    private AppContext context;

    private LagePlanDownloader(AppContext context) {
        this.context = context;
    }

    /**
     * start downloading the lageplan config
     * @param context
     */
    public static void startDownload(AppContext context) {
        // Returns at once; nothing signals when or whether the download finished.
        if (context.getController().hasKey("LAGEPLAN_CONFIG_URL")) {
            LagePlanDownloader cd = new LagePlanDownloader(context);
            new Thread(cd).start();
        }
    }

    /**
     * download the lageplan config
     */
    @Override
    public void run() {
        download();
    }

    private void download() {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        OnlineLageplanCache oc = OnlineLageplanCache.getInstance(context);
        // The URL is read from the settings again on the download thread, not passed in by
        // startDownload.
        String configUrl = context.getController().getConfig("LAGEPLAN_CONFIG_URL");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
            if (context.getController().hasKey("DBVERSIONSTRING")) {
                String ua = java.lang.System.getProperty("http.agent", PushSubscription.getUserAgent(context)) + ";" + TicketsMenu.getUserAgent(context);
                connection.setRequestProperty("User-Agent", ua);
            } else {
                connection.setRequestProperty("User-Agent", AppHelper.buildUserAgent(context));
            }
            // Basic authorization with the TEST_SERVER_LOGIN value is sent only to URLs containing
            // one of these markers.
            if ((configUrl.indexOf("-fat.operator.example") != -1 || configUrl.indexOf("-iat.operator.example") != -1)
                    && context.getController().hasKey("TEST_SERVER_LOGIN")) {
                connection.setRequestProperty("Authorization", "Basic " + new String(TalnolorUtils.encodeBase64(context.getController().getConfig("TEST_SERVER_LOGIN").getBytes())));
            }
            // Connecting fails after 10 seconds without a connection, and each read after 10
            // seconds without data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            is = connection.getInputStream();

            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] response = bos.toByteArray();
            bos.close();
            // Reached only after the whole body was read without error.
            oc.store(response);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        } finally {
            // The streams are closed on every path; close errors are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }
}
