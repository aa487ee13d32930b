/*
 * Supplies base map tiles from a URL template in configuration, acting as a TileSource for the map
 * view. The layer does nothing unless all four BASEMAP_ keys exist. The constructor reads them
 * once. onShow inserts the layer and shows the attribution view made by addAttribution, and onHide
 * removes both. getTileUrl fills the template for each tile and rotates through numbered hosts.
 */
package de.talnolor.android.overlay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.framework.AppContext;
import de.talnolor.main.ConfigResolver;

import java.net.MalformedURLException;
import java.net.URL;

public class BasemapLayer extends OverlayBase
        implements TileSource {

    private ConfigResolver source;
    /**
     * hostIndex moves forward on every tile request and stays within 0 to maxHosts-1, so
     * consecutive tiles go to different hosts.
     */
    private int maxHosts, hostIndex;
    private String hostFormat;
    private TextView attribution;

    public BasemapLayer(final LiveMapScreen screen, final AppContext appContext, final MapView2 mapView) {
        super(screen, appContext, mapView);
        hostIndex = 0;
        if (isAvailable()) {
            source = new ConfigResolver(appContext.getController().getConfig("BASEMAP_URL"), appContext.getController().getConfig("BASEMAP_LAYER"));
            // Integer.parseInt throws NumberFormatException here if BASEMAP_HOSTS_MAX is not a
            // plain integer.
            maxHosts = Integer.parseInt(appContext.getController().getConfig("BASEMAP_HOSTS_MAX"));
            hostFormat = appContext.getController().getConfig("BASEMAP_HOSTS_FORMAT");
        }
    }

    @Override
    public void onShow() {
        if (isAvailable()) {
            super.onShow();
            // The layer and its attribution are only added while the screen reports map mode 2; in
            // any other mode only the base show logic runs.
            if (screen.getMapMode() == 2) {
                if (attribution != null) {
                    attribution.setVisibility(View.VISIBLE);
                }
                mapView.insertLayer(this, 0);
            }
        }
    }

    @Override
    public void onHide() {
        if (isAvailable()) {
            if (attribution != null) {
                attribution.setVisibility(View.GONE);
            }
            // Removal is not guarded by the map mode, so it also runs when onShow never inserted
            // the layer.
            mapView.removeLayer(this);
            super.onHide();
        }
    }

    @Override
    public URL getTileUrl(int zoom, int tilex, int tiley) {
        if (!isAvailable()) {
            return null;
        }
        // Example with maxHosts 3: successive calls give indices 1, 2, 0, 1. Index 0 fills %(host)
        // with an empty string, and 1 and 2 are formatted through hostFormat.
        hostIndex = (hostIndex + 1) % maxHosts;
        String url = ConfigResolver.applyLanguage(appContext, source.build())
                .replace("%(host)", (hostIndex == 0) ? "" : String.format(hostFormat, hostIndex))
                .replace("%(x)", "" + tilex)
                .replace("%(y)", "" + tiley)
                .replace("%(z)", "" + zoom);

        URL u = null;
        try {
            // A malformed result is swallowed, so the caller gets null, just as when the layer is
            // unavailable.
            u = new URL(url);
        } catch (MalformedURLException e) {
            /* do nothing */
        }
        return u;
    }

    @Override
    public int getTileWidth() {
        return 256;
    }

    @Override
    public int getTileHeight() {
        return 256;
    }

    @Override
    public void addAttribution(final ViewGroup parent) {
        if (isAvailable()) {
            // Each call creates a new TextView and adds it to parent, but the field keeps only the
            // latest one, which onShow and onHide toggle.
            attribution = new TextView(appContext.getContext());
            attribution.setText("\u00A9 Data CC-BY 3.0 AT by basemap.at");
            attribution.setOnClickListener(new AttributionClickListener(this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parent.addView(attribution, lp);
        }
    }

    public boolean isAvailable() {
        if (appContext.getController().hasKey("BASEMAP_URL") && appContext.getController().hasKey("BASEMAP_LAYER")
                && appContext.getController().hasKey("BASEMAP_HOSTS_MAX") && appContext.getController().hasKey("BASEMAP_HOSTS_FORMAT")) {
            return true;
        } else {
            return false;
        }
    }

}
