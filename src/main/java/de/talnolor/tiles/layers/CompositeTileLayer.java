/*
 * Tile layer that tries a chain of tile modules in list order. getTile answers from the cache and
 * otherwise starts a TileLoadRunnable thread, which hands the key to the first module; each
 * failure reported through onTileFailed passes the key to the next one. pendingTiles holds keys
 * with a load in flight: the runnable adds them, and the success or final-failure callback removes
 * them, all under a lock on the queue. The chain starts with only the provider module;
 * activateModule appends file system, download or zip modules in call order and drops the provider
 * module once the first of them succeeds.
 */
package de.talnolor.tiles.layers;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileDrawables;
import de.talnolor.tiles.common.TileHandler;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.layers.cache.TileCache;
import de.talnolor.tiles.layers.modules.DownloadModule;
import de.talnolor.tiles.layers.modules.FileSystemModule;
import de.talnolor.tiles.layers.modules.ProviderModule;
import de.talnolor.tiles.layers.modules.TileModule;
import de.talnolor.tiles.layers.modules.ZipModule;
import de.talnolor.tiles.layers.provider.TileProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stellt einen CompositeTileLayer dar, der mehrere TileModules besitzt.
 * Schlägt das Laden eines Tiles in einem Modul fehl, wird das nächste Modul
 * in der Reihenfolge versucht. Tiles werden in eigenen Threads geladen.
 */
public class CompositeTileLayer extends TileLayer {
    /**
     * Keys with a load in progress, shared with TileLoadRunnable, so concurrent getTile calls do
     * not load one tile twice.
     */
    final ConcurrentLinkedQueue<TileKey> pendingTiles = new ConcurrentLinkedQueue<>();
    /**
     * Fallback order for loading; through this class's methods it never becomes empty, because the
     * provider module is removed only after another module was added.
     */
    final List<TileModule> layers = new LinkedList<>();
    /**
     * A key marks a source that can be activated, and a null value means it is not yet active, so
     * each source is activated at most once.
     */
    private final Map<TileSource, TileModule> moduleMap;
    private final TileModule providerLayer;

    /**
     * Erstellt einen neuen CompositeTileLayer.
     */
    public CompositeTileLayer(AppContext frameworkContext, TileProvider provider, View view) {
        this(frameworkContext, provider, view, new TileCache());
    }

    private CompositeTileLayer(AppContext frameworkContext, TileProvider provider, View view,
                               TileCache cache) {
        super(frameworkContext, provider, view, new TileHandler(view), cache);

        moduleMap = new HashMap<>();
        moduleMap.put(TileSource.FILESYSTEM, null);
        moduleMap.put(TileSource.DOWNLOAD, null);
        moduleMap.put(TileSource.ZIPFILE, null);

        providerLayer = new ProviderModule(frameworkContext, provider, this);
        layers.add(providerLayer);
    }

    @Override
    public boolean activateModule(TileSource moduleType) {
        boolean ok = false;

        if (moduleMap.containsKey(moduleType) && moduleMap.get(moduleType) == null) {
            TileModule newModule = createModule(moduleType);
            if (newModule == null) {
                return false;
            }
            moduleMap.put(moduleType, newModule);

            // Activation order sets fallback order: activating DOWNLOAD and then FILESYSTEM gives
            // download first, file system second.
            ok = layers.add(newModule);
        }
        // Removing the provider module when it is already gone has no effect, so only the first
        // successful activation changes the chain's start.
        if (ok)
            layers.remove(providerLayer);

        return ok;
    }

    @Override
    public void clearTiles() {
        for (TileModule layer : layers)
            layer.clearTiles();
    }

    @Override
    public void setActive(boolean active) {
        for (TileModule layer : layers)
            layer.setActive(active);

        clearCache();
    }

    @Override
    public Drawable getTile(TileKey tile) {
        Drawable drw = tileCache.getTile(tile);
        // A placeholder drawable counts as missing. Every miss starts a new thread; duplicates are
        // filtered through pendingTiles in the runnable, and the caller gets null until the load
        // callback fires.
        if (drw == null || TileDrawables.isPlaceholder(drw)) {
            // lade Tile asynchron und gebe (null) zurück
            TileLoadRunnable loader = new TileLoadRunnable(this, tile);
            new Thread(loader).start();
            drw = null;
        }
        return drw;
    }

    @Override
    public int getMinZoom() {
        // With no module below 22 the result is 22; with module minimums 4 and 10 the result is 4.
        int zoom = 22;

        for (TileModule layer : layers)
            if (layer.getMinZoom() < zoom)
                zoom = layer.getMinZoom();

        return zoom;
    }

    @Override
    public int getMaxZoom() {
        int zoom = 0;

        for (TileModule layer : layers)
            if (layer.getMaxZoom() > zoom)
                zoom = layer.getMaxZoom();

        return zoom;
    }

    @Override
    public void onTileLoaded(TileKey tile, Drawable drw) {
        // Uses the same lock as the check-and-add in TileLoadRunnable, so a key is not removed
        // between that check and add.
        synchronized (pendingTiles) {
            pendingTiles.remove(tile);
        }

        super.onTileLoaded(tile, drw);
    }

    @Override
    public void onTileFailed(TileKey tile, TileModule err) {
        // Example with download then file system: download fails, so file system tries; file
        // system fails at index 1 = size - 1, so the key leaves pendingTiles and the base class
        // sends message 1. A module not in the list (index -1) also ends the chain.
        int index = layers.indexOf(err);

        if (index != layers.size() - 1 && index != -1)
            layers.get(index + 1).loadTile(tile);
        else {
            synchronized (pendingTiles) {
                pendingTiles.remove(tile);
            }
            super.onTileFailed(tile, err);
        }
    }

    @Override
    public void setProvider(TileProvider provider) {
        for (TileModule layer : layers)
            layer.setProvider(provider);

        // providerLayer may no longer be in layers, so it is updated separately.
        providerLayer.setProvider(provider);
        // Throws on null, and otherwise stores the provider and clears the cache.
        super.setProvider(provider);
    }

    private TileModule createModule(TileSource moduleType) {
        TileModule newModule = null;

        switch (moduleType) {
            case FILESYSTEM:
                newModule = new FileSystemModule(frameworkContext, getProvider(), this);
                break;
            // A failing zip constructor is logged and leaves null, which makes activateModule
            // return false.
            case ZIPFILE:
                try {
                    newModule = new ZipModule(frameworkContext, getProvider(), this);
                } catch (Exception e) {
                    Log.w("Talnolor Log", "Activation of module 'zip' failed!");
                }
                break;
            case DOWNLOAD:
                newModule = new DownloadModule(frameworkContext, getProvider(), this);
                break;
        }

        return newModule;
    }
}
