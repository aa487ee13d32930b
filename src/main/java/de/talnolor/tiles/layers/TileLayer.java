/*
 * Base for map tile layers: holds the tile cache, provider, view and a Handler, and implements the
 * load callbacks. onTileLoaded caches a non-null tile and then sends the handler 0, or 2 when the
 * tile's zoom differs from the view's or its x/y lies outside the visible tile range; onTileFailed
 * sends 1. Without a handler only caching happens. Subclasses supply tile lookup, activation and
 * zoom bounds, and activateModule returns false unless overridden.
 */
package de.talnolor.tiles.layers;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.cache.TileCache;
import de.talnolor.tiles.layers.modules.TileModule;
import de.talnolor.tiles.layers.provider.TileProvider;
import de.talnolor.tiles.views.MapView;
import de.talnolor.tiles.views.TileProjection;

public abstract class TileLayer implements TileListener {

    protected final TileCache tileCache;
    protected Handler handler;
    protected AppContext frameworkContext;
    private Rect tmpRect;
    private View view;
    private TileProvider provider;

    /**
     * Konstruktor
     *
     * @param view    ist entweder
     *                de.talnolor.tiles.views.MapView oder com.google.android.maps.MapView.
     * @param handler Ein Handler, der beim erfolgreichen oder nicht
     *                erfolgreichen Laden eines Tiles benachrichtigt wird. Der Handler
     *                muss Nachricht 0 beim erfolgreichen Laden, 1 beim
     *                fehlgeschlagenen Laden und 2 wenn ein Tile von einem
     *                anderen Zoomlevel oder außerhalb des sichtbaren Bereichs
     *                geliefert wurde bearbeiten
     * @param cache   der Tile-Cache; bei null wird ein neuer angelegt
     */
    public TileLayer(AppContext frameworkContext, TileProvider provider, View view,
                     Handler handler, TileCache cache) {
        tmpRect = new Rect();

        // A null view fails both instanceof tests and is rejected with the same exception.
        if (!(view instanceof MapView) && !(view instanceof com.google.android.maps.MapView) || view == null)
            throw new IllegalArgumentException("Parameter view must be of type de.talnolor.tiles"
                    + ".views.MapView or com.google.android.maps.MapView");

        if (cache == null)
            this.tileCache = new TileCache();
        else
            this.tileCache = cache;

        this.view = view;
        this.handler = handler;
        this.provider = provider;
        this.frameworkContext = frameworkContext;
    }

    public boolean activateModule(TileSource moduleType) {

        return false;
    }

    public TileCache getCache() {
        return tileCache;
    }

    public TileProvider getProvider() {
        return provider;
    }


    /**
     * Clearing the cache drops tiles fetched from the previous provider.
     */
    public void setProvider(TileProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("Provider can not be null");
        this.provider = provider;
        clearCache();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setCacheCapacity(int capacity) {
        tileCache.setCapacity(capacity);
    }

    public void clearCache() {
        tileCache.clear();
    }

    public void setCacheLimit(int maxMemory) {
        tileCache.setLimit(maxMemory);
    }

    @Override
    public void onTileLoaded(TileKey tile, Drawable drw) {
        // Caching happens before the zoom and visibility checks, so a tile answered with message 2
        // is still kept; a null drawable is not cached but is still reported.
        if (drw != null)
            tileCache.put(tile, drw);

        if (this.handler != null) {
            if (view instanceof MapView) {
                MapView view1 = (MapView) view;
                TileProjection proj = view1.getProjection();
                Point tileTopLeft;
                Point tileBottomRight;

                // Shifts the visible rectangle by half of mapSize(getZoomLevel()). For example,
                // a size of 1024 moves the left edge of -300 to 212.
                int offset = proj.mapSize(proj.getZoomLevel()) >> 1;
                tmpRect.set(proj.getVisibleRect());
                tmpRect.offset(offset, offset);

                // Example with tile size 256: the shifted rect 212, 412, 712, 812 spans tiles x 0
                // to 2 and y 1 to 3; after the top-left moves by one tile, x -1 to 2 and y 0 to 3
                // count as visible.
                int tileSize = proj.getTileSize();
                tileTopLeft = new Point(tmpRect.left / tileSize, tmpRect.top / tileSize);
                tileBottomRight = new Point(tmpRect.right / tileSize, tmpRect.bottom / tileSize);

                tileTopLeft.offset(-1, -1);

                // Zoom is checked first, so a tile from another zoom level yields 2 regardless of
                // its position.
                if (tile.getZoom() != view1.getZoomLevel()) {
                    handler.sendEmptyMessage(2);
                    return;
                }

                if (tile.getX() < tileTopLeft.x || tile.getX() > tileBottomRight.x ||
                        tile.getY() < tileTopLeft.y || tile.getY() > tileBottomRight.y) {
                    handler.sendEmptyMessage(2);
                    return;
                }

                handler.sendEmptyMessage(0);
            } else if (view instanceof com.google.android.maps.MapView) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onTileFailed(TileKey tile, TileModule err) {
        // A failure is only reported as message 1; nothing is cached.
        if (this.handler != null)
            handler.sendEmptyMessage(1);
    }

    public abstract Drawable getTile(TileKey tileKey);

    public abstract void clearTiles();

    public abstract void setActive(boolean active);

    public abstract int getMinZoom();

    public abstract int getMaxZoom();

}
