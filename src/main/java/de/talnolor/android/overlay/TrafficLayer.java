/*
 * Serves traffic overlay tiles from a configured URL template. Each tile URL gets the tile's
 * bounding box in Web Mercator metres, a rotating host, and a time shifted forward by the current
 * LocationLayerConfig group. Nothing happens unless all four required keys exist. refresh decides
 * from the current group whether the layer is enabled. onShow and onHide only add the layer to the
 * map view or remove it while it is enabled.
 */
package de.talnolor.android.overlay;

import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.detail.LocationLayerConfig;
import de.talnolor.framework.AppContext;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorDateTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;

public class TrafficLayer extends OverlayBase
        implements TileSource {

    private boolean enabled;
    private ConfigResolver trafficSource;
    private int maxHosts, hostIndex;
    private String hostFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    public TrafficLayer(final LiveMapScreen screen, final AppContext appContext, final MapView2 mapView) {
        super(screen, appContext, mapView);
        hostIndex = 0;
        if (isAvailable()) {
            trafficSource = new ConfigResolver(appContext.getController().getConfig("VERKEHRSAUSKUNFT_URL"),
                    appContext.getController().getConfig("TRAFFIC_LAYER"));
            maxHosts = Integer.parseInt(appContext.getController().getConfig("VERKEHRSAUSKUNFT_HOSTS_MAX"));
            hostFormat = appContext.getController().getConfig("VERKEHRSAUSKUNFT_HOSTS_FORMAT");
        }
    }

    @Override
    public void onShow() {
        if (isAvailable()) {
            super.onShow();
            if (enabled) {
                mapView.insertLayer(this, 2);
            }
        }
    }

    @Override
    public void onHide() {
        if (isAvailable()) {
            super.onHide();
            if (enabled) {
                mapView.removeLayer(this);
            }
        }
    }

    public void refresh() {
        if (isAvailable()) {
            // A group of zero or more enables the layer. Hiding before showing removes any copy
            // already inserted, so the layer ends up inserted once, at position 2.
            if (LocationLayerConfig.getInstance(appContext).getCurrentGroup() >= 0) {
                enabled = true;
                onHide();
                onShow();
            } else {
                // onHide runs while enabled is still true, which is what makes it remove the layer
                // before the flag is cleared.
                onHide();
                enabled = false;
            }
        }
    }

    @Override
    public URL getTileUrl(int zoom, int tilex, int tiley) {
        if (!isAvailable()) {
            return null;
        }
        // The current group is read for every tile and added to now as minutes; for example, group
        // 30 asks for traffic 30 minutes ahead.
        final int traffic = LocationLayerConfig.getInstance(appContext).getCurrentGroup();

        double top = tileToLat(tiley, zoom);
        double left = tileToLon(tilex, zoom);
        double bottom = tileToLat(tiley + 1, zoom);
        double right = tileToLon(tilex + 1, zoom);

        // Min and max are chosen explicitly because a tile's top edge has the larger latitude.
        double minx = lonToMercator((left < right) ? left : right);
        double maxx = lonToMercator((left < right) ? right : left);
        double miny = latToMercator((top < bottom) ? top : bottom);
        double maxy = latToMercator((top < bottom) ? bottom : top);

        TalnolorDateTime date = new TalnolorDateTime();
        date.setMillis(date.getMillis() + 60000 * traffic);
        hostIndex = (hostIndex + 1) % maxHosts;
        String url = ConfigResolver.applyLanguage(appContext, trafficSource.build())
                .replace("%(bbox_minx)", "" + minx)
                .replace("%(bbox_miny)", "" + miny)
                .replace("%(bbox_maxx)", "" + maxx)
                .replace("%(bbox_maxy)", "" + maxy)
                .replace("%(host)", (hostIndex == 0) ? "" : String.format(hostFormat, hostIndex))
                .replace("%(time)", dateFormat.format(date.toDate()));

        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            /* do nothing */
        }
        return u;
    }

    private double tileToLon(int tilex, int zoom) {
        // Equals 360 * (tilex / 2^zoom - 0.5); at zoom 1, tile 0 gives -180 and tile 1 gives 0.
        // The int shift stays positive only up to zoom 22.
        return 360 * ((1.0 * getTileWidth() * tilex / (getTileWidth() << zoom)) - 0.5);
    }

    private double tileToLat(int tiley, int zoom) {
        // Inverse Mercator for a tile row's top edge. A row at half the world height, such as row
        // 1 at zoom 1, gives exp(0) = 1, atan = π/4 and latitude 0.
        return 90 - Math.atan(Math.exp(-(0.5 - (1.0 * getTileWidth() * tiley / (getTileWidth() << zoom))) * 2 * Math.PI)) * 360 / Math.PI;
    }

    private double lonToMercator(double lon) {
        // Scales longitude linearly, so 180 degrees maps to 20037508.34 metres.
        return 20037508.34 * lon / 180;
    }

    private double latToMercator(double lat) {
        // Spherical Mercator northing in metres; latitude 0 gives log(tan(π/4)) = 0.
        return Math.log(Math.tan(Math.PI * (90 + lat) / 360)) / (Math.PI / 180) * 20037508.34 / 180;
    }

    @Override
    public int getTileWidth() {
        return 256;
    }

    @Override
    public int getTileHeight() {
        return 256;
    }

    public boolean isAvailable() {
        if (appContext.getController().hasKey("VERKEHRSAUSKUNFT_URL") && appContext.getController().hasKey("TRAFFIC_LAYER")
                && appContext.getController().hasKey("VERKEHRSAUSKUNFT_HOSTS_MAX") &&
                appContext.getController().hasKey("VERKEHRSAUSKUNFT_HOSTS_FORMAT")) {
            return true;
        } else {
            return false;
        }
    }

}
