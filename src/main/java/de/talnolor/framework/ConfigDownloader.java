package de.talnolor.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.OnlineConfig;

/**
 * The url field holds either the url passed in or, when that is null, the URL from
 * OnlineConfig.
 */
public class ConfigDownloader implements Runnable {
    private AppContext context;
    String url;

    private ConfigDownloader(AppContext context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * start downloading the config
     * @param context
     * @param url
     */
    public static Exception downloadBaseConfig(AppContext context, String url) {
        Exception ex = null;
        // Without BASE_CONFIG_URL in the config nothing is downloaded and null is returned.
        if (context.getController().hasKey("BASE_CONFIG_URL")) {
            ConfigDownloader cd = new ConfigDownloader(context, url);
            // A null url downloads asynchronously and returns null at once. Otherwise the
            // download blocks, and the method returns its exception or null on success.
            if (url == null) {
                // no url given: download in the background
                new Thread(cd).start();
            } else {
                // url given: wait for download to complete
                ex = cd.download();
            }
        }
        return ex;
    }

    /**
     * download the base config
     */
    @Override
    public void run() {
        download();
    }

    /**
     * Errors are caught and returned, never thrown. The response is stored only after the whole
     * body has been read.
     */
    private Exception download() {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        Exception ex = null;
        OnlineConfig oc = OnlineConfig.getInstance(context);
        String configUrl = url;
        if (configUrl == null) {
            configUrl = oc.getBaseUrl();
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
            if (context.getController().hasKey("DBVERSIONSTRING")) {
                String ua = java.lang.System.getProperty("http.agent", PushSubscription.getUserAgent(context)) + ";" + TicketsMenu.getUserAgent(context);
                connection.setRequestProperty("User-Agent", ua);
            } else {
                connection.setRequestProperty("User-Agent", AppHelper.buildUserAgent(context));
            }
            // Basic authorization is added only for hosts whose URL contains these markers, with the
            // user:password that the setting TEST_SERVER_LOGIN holds.
            if ((configUrl.indexOf("-fat.operator.example") != -1 || configUrl.indexOf("-iat.operator.example") != -1)
                    && context.getController().hasKey("TEST_SERVER_LOGIN")) {
                connection.setRequestProperty("Authorization", "Basic " + new String(TalnolorUtils.encodeBase64(context.getController().getConfig("TEST_SERVER_LOGIN").getBytes())));
            }
            // Each timeout is 10 s, in milliseconds, so a stalled server cannot block the caller
            // indefinitely.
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
            oc.saveConfig(response, configUrl);
        } catch (Exception ex2) {
            ex2.printStackTrace();
            ex = ex2;
        } finally {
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
        return ex;
    }
}
