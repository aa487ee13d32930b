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
        helpUrl = new ConfigResolver(app.getController().getValue(configPrefix + "SERVER"), app
                .getController().getValue(configPrefix + "DOCUMENT") + resourceId);
        helpUrl.addDefaultParameters(app);
        loadValues();
    }

    private void loadValues() {
        // Indices are read in order from 0 and stop at the first missing VAL_i, so later entries
        // after a gap are ignored.
        for (int i = 0; app.getController().hasKey(prefix + "VAL_" + i); i++) {
            setValue("" + i, app.getController().getValue(prefix + "VAL_" + i));
        }
    }

    /**
     * key is looked up as prefix + "KEY_" + key, and the value read there becomes the parameter
     * name. value is used as given.
     */
    public void setValue(String key, String value) {
        helpUrl.addParameter(app.getController().getValue(prefix + "KEY_" + key), value);
    }

    public boolean isAvailable(){
        return helpUrl.isAvailable();
    }

    public String getUrl() {
        return helpUrl.buildUrl();
    }

    public void setEnabled(boolean enabled) {
        helpUrl.setEnabled(enabled);
    }
}
