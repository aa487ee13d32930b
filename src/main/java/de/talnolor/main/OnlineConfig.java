/*
 * Keeps the server addresses and feature switches as one in-memory table of string keys, shared
 * through a single instance. Each value comes from the ONLINECONFIG record store when present
 * there, and otherwise from the app's built-in config. saveConfig replaces the store with a
 * downloaded property set and keeps the table in step with it. resolveTemplate fills "<KEY>"
 * placeholders in URL templates from the table, and reset goes back to the built-in defaults.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;

public class OnlineConfig {

    /**
     * Created on the first getInstance call with a non-null context.
     */
    private static OnlineConfig instance = null;
    private Hashtable config = null;
    private AppContext app;

    /**
     * Holds the online configuration, read from the record store "ONLINECONFIG" or,
     * where missing there, from the built-in defaults.
     * Each URL is split into its host and path sections.
     * <pre>
     * {@code
     * QUERY-HOST
     * QUERY-PATH
     * // replaced with the host and path sections
     * <QUERY>
     * }
     * </pre>
     */
    private OnlineConfig(AppContext app) {
        this.app = app;
        loadConfig();
    }

    public synchronized static OnlineConfig getInstance(AppContext app) {
        // A null context returns the current instance unchanged, which is null if none was created
        // yet; a non-null one replaces the stored context on later calls.
        if (app != null) {
            if (instance == null) {
                instance = new OnlineConfig(app);
            } else {
                instance.setApp(app);
            }
        }
        return instance;
    }

    private void setApp(AppContext app) {
        this.app = app;
    }

    private void putHostPath(Hashtable op, String name, String url) {
        int split = url.indexOf('/');
        String host, path;
        if (split == -1) {
            host = url;
            path = "";
        } else {
            host = url.substring(0, split);
            path = url.substring(split, url.length());
        }
        op.put(name + "-HOST", host);
        op.put(name + "-PATH", path);
    }

    private void loadConfig() {
        Hashtable p = new Hashtable();
        RecordStoreCache cache = RecordStoreCache.getInstance(app, "ONLINECONFIG");
        String url;

        // The store is checked only for the HOST key; its PATH key is read as if it were present
        // too. When neither store nor built-in config has a value, both keys stay absent from the
        // table.
        if (cache.contains("QUERY-HOST")) {
            p.put("QUERY-HOST", cache.getString("QUERY-HOST"));
            p.put("QUERY-PATH", cache.getString("QUERY-PATH"));
        } else {
            url = app.getController().getConfig("BASE_QUERY");
            if (url != null) {
                putHostPath(p, "QUERY", url);
            }
        }

        if (cache.contains("QUERYP2W-HOST")) {
            p.put("QUERYP2W-HOST", cache.getString("QUERYP2W-HOST"));
            p.put("QUERYP2W-PATH", cache.getString("QUERYP2W-PATH"));
        } else {
            url = app.getController().getConfig("BASE_QUERYP2W");
            if (url != null) {
                putHostPath(p, "QUERYP2W", url);
            }
        }

        if (cache.contains("DEEPLINKMOBIL-HOST")) {
            p.put("DEEPLINKMOBIL-HOST", cache.getString("DEEPLINKMOBIL-HOST"));
            p.put("DEEPLINKMOBIL-PATH", cache.getString("DEEPLINKMOBIL-PATH"));
        } else {
            url = app.getController().getConfig("BASE_DEEPLINKMOBIL");
            if (url != null) {
                putHostPath(p, "DEEPLINKMOBIL", url);
            }
        }

        // The WALLET and ESUITE switches are stored whole, without a host and path split.
        if (cache.contains("WALLET")) {
            p.put("WALLET", cache.getString("WALLET"));
        } else {
            url = app.getController().getConfig("BASE_WALLET_ENABLE");
            if (url != null) {
                p.put("WALLET", url);
            }
        }

        if (cache.contains("ESUITEPUSH-HOST")) {
            p.put("ESUITEPUSH-HOST", cache.getString("ESUITEPUSH-HOST"));
            p.put("ESUITEPUSH-PATH", cache.getString("ESUITEPUSH-PATH"));
        } else {
            url = app.getController().getConfig("BASE_ESUITEPUSH");
            if (url != null) {
                putHostPath(p, "ESUITEPUSH", url);
            }
        }

        if (cache.contains("ESUITE")) {
            p.put("ESUITE", cache.getString("ESUITE"));
        } else {
            url = app.getController().getConfig("BASE_ESUITE_ENABLE");
            if (url != null) {
                p.put("ESUITE", url);
            }
        }

        config = p;
    }

    /**
     * Resolves the config values ({@link #loadConfig()}) with the given template
     * with the dynamic values between the placeholders (&lt;..&gt;). Example:
     * <pre>
     * {@code
     * QUERY-HOST = www.example.com
     * QUERY-PATH = /bin/query.bin
     *
     * template -> <QUERY>
     * output -> www.example.com/bin/query.bin
     * }
     * </pre>
     */
    public synchronized String resolveTemplate(String it) {
        // Each table key is tried once as the placeholder "<KEY>", in the hashtable's iteration
        // order, and only its first occurrence in the template is replaced.
        Enumeration ti = config.keys();
        while (ti.hasMoreElements()) {
            String name = (String) ti.nextElement();
            String value = (String) config.get(name);
            String has = "<" + name + ">";
            int occ = it.indexOf(has);
            if (occ >= 0) {
                // Avoids a doubled slash before the value: "x/<QUERY-PATH>" with path "/bin/q"
                // becomes "x/bin/q".
                if (value.length() > 0
                        && value.charAt(0) == '/'
                        && occ > 0
                        && it.charAt(occ - 1) == '/') {
                    value = value.substring(1);
                }
                // Likewise drops a trailing slash from the value when the template continues with
                // a slash right after the placeholder.
                if (value.length() > 0
                        && value.charAt(value.length() - 1) == '/'
                        && (has.length() + occ) < it.length()
                        && it.charAt(has.length() + occ) == '/') {
                    value = value.substring(0, value.length() - 1);
                }
                it = it.substring(0, occ) + value
                        + it.substring(has.length() + occ);
            }
        }
        return it;
    }

    public synchronized boolean isEsuiteEnabled() {
        String esuite = (String) config.get("ESUITE");
        // Only "1", or "yes" in any letter case, enables it; an absent key or any other value,
        // "true" for example, does not.
        if (esuite != null && (esuite.equals("1") || esuite.toLowerCase().equals("yes"))) {
            return true;
        }
        return false;
    }

    public synchronized void saveConfig(byte[] data, String baseurl) throws Exception {
        try {
            Hashtable parsed = TalnolorUtils.parseProperties(data);

            // A null parse result is rejected before any key is checked.
            if (parsed == null) {
                throw new Exception("config malformated or empty");
            }
            // The new values are collected in a local table, so this.config remains unchanged
            // until every required key has been found.
            Hashtable config = new Hashtable();

            if (!parsed.containsKey("QUERY")) {
                throw new Exception("QUERY missing");
            }
            putHostPath(config, "QUERY", (String) parsed.get("QUERY"));


            if (!parsed.containsKey("QUERYP2W")) {
                throw new Exception("QUERYP2W missing");
            }
            putHostPath(config, "QUERYP2W", (String) parsed.get("QUERYP2W"));


            if (!parsed.containsKey("DEEPLINKMOBIL")) {
                throw new Exception("DEEPLINKMOBIL missing");
            }
            putHostPath(config, "DEEPLINKMOBIL", (String) parsed.get("DEEPLINKMOBIL"));

            if (!parsed.containsKey("WALLET")) {
                throw new Exception("WALLET missing");
            }
            config.put("WALLET", (String) parsed.get("WALLET"));

            // ESUITEPUSH and ESUITE are optional; QUERY, QUERYP2W, DEEPLINKMOBIL and WALLET are
            // required.
            if (parsed.containsKey("ESUITEPUSH")) {
                putHostPath(config, "ESUITEPUSH", (String) parsed.get("ESUITEPUSH"));
            }
            if (parsed.containsKey("ESUITE")) {
                config.put("ESUITE", (String) parsed.get("ESUITE"));
            }

            RecordStoreCache cache = RecordStoreCache.getInstance(app, "ONLINECONFIG");
            // The whole store is cleared first, so keys absent from the new set and the previous
            // base URL do not survive.
            cache.clear();

            Enumeration ci = config.keys();
            while (ci.hasMoreElements()) {
                String key = (String) ci.nextElement();
                cache.putString(key, (String) config.get(key));
            }

            // The base URL shares the store with the config keys; loadConfig never reads it back,
            // and getBaseUrl does.
            this.config = config;
            cache.putString("baseurl", baseurl);
        } catch (Exception e) {
            e.printStackTrace();
            RecordStoreCache.getInstance(app, "ONLINECONFIG").clear();
            this.loadConfig();
            throw e;
        }
    }

    public synchronized String getBaseUrl() {
        RecordStoreCache cache = RecordStoreCache.getInstance(app, "ONLINECONFIG");
        // Falls back to the BASE_CONFIG_URL config value when no base URL has been saved.
        if (cache.contains("baseurl")) {
            return cache.getString("baseurl");
        }
        return app.getController().getConfig("BASE_CONFIG_URL");
    }

    /**
     * Clearing the store also removes the saved base URL, so getBaseUrl afterwards returns the
     * built-in one.
     */
    public synchronized void reset() {
        RecordStoreCache.getInstance(app, "ONLINECONFIG").clear();
        this.loadConfig();
    }
}
