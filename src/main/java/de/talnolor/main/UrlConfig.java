/*
 * Assembles a URL from controller config entries named by a prefix: <prefix>SERVER, then
 * <prefix>DOCUMENT followed by a resource id, and numbered <prefix>VAL_i values. Each value is
 * sent under the parameter name stored in <prefix>KEY_i, and availability is the resolver's flag.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;

public class UrlConfig {

    private AppContext app;
    private ConfigResolver helpUrl;
    private String prefix;

    /**
     *
     * @param app The applications context
     * @param configPrefix The prefix used for the resolver url
     * @param resourceId Appended to the configured document
     */
    UrlConfig(AppContext app, String configPrefix, String resourceId) {
        this.app = app;
        prefix = configPrefix;
        // resourceId is appended directly with no separator; for example, document "help/" and id
        // "faq" give "help/faq".
        helpUrl = new ConfigResolver(app.getController().getConfig(configPrefix + "SERVER"), app
                .getController().getConfig(configPrefix + "DOCUMENT") + resourceId);
        helpUrl.addDefaults(app);
        loadValues();
    }

    private void loadValues() {
        // Stops at the first missing VAL_ index.
        for (int i = 0; app.getController().hasKey(prefix + "VAL_" + i); i++) {
            setValue("" + i, app.getController().getConfig(prefix + "VAL_" + i));
        }
    }

    public void setValue(String key, String value) {
        // key is the suffix of a KEY_ entry, not the parameter name itself; setValue("2", v) sends
        // v under the name stored in <prefix>KEY_2.
        helpUrl.addParam(app.getController().getConfig(prefix + "KEY_" + key), value);
    }

    public boolean isAvailable(){
        return helpUrl.isFlagged();
    }

    public String getUrl() {
        return helpUrl.build();
    }

    public void setEnabled(boolean enabled) {
        helpUrl.setFlagged(enabled);
    }
}
