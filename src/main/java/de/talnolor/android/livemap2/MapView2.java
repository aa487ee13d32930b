/*
 * Interface a map implementation offers to screens: tile layers, placed items and their images,
 * camera moves and bounds, state kept in Bundles, interaction switches and lifecycle calls.
 * MapViewFactory.createView returns instances of it, and MapViewProvider reaches that factory.
 */
package de.talnolor.android.livemap2;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import de.talnolor.android.overlay.TileSource;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location2;

public interface MapView2
{
    /**
     * Layers are TileSource objects; insertLayer takes a position index, addLayer takes none.
     */
    public abstract void addLayer(TileSource ts);
    public abstract void insertLayer(TileSource ts, int index);
    public void removeLayer(TileSource ts);

	public abstract void centerOn(Location2 item);
    public void zoomOnItem(Location2 item, float factor, boolean animate);
    /**
     * MapCallback.moveTo uses float coordinates, but positions here are int latitude and
     * longitude.
     */
    public void zoomTo(int lat, int lon, float factor, boolean animate);
    void updateItem(Location2 locAt);
    void removeItem(Location2 item);
    boolean containsItem(Location2 item);
	void showItem(Location2 item, boolean animate);
	void showItemImage(Location2 item, Bitmap image, boolean animate);
	void hideItem(Location2 item);
    void setInteractive(boolean interactive);
    void setVisible(boolean visible);
    public void setMode(int mode);

    /**
     * loadState, writeState and restoreState each take a Bundle, while saveState returns one and
     * takes a switching flag.
     */
    public void loadState(Bundle savedState);
    public void writeState(Bundle data);
    public void restoreState(Bundle savedState);
    public Bundle saveState(boolean switching);

    public Location2 getCurrentItem();
    public ItemSnapshot getLastSelection();

	/**
	 * setListener takes a MapCallback; setItemListener and removeOverlayItem take a LiveMapRoute
	 * instead.
	 */
	public abstract void setListener(MapCallback callback);
    public void setItemListener(LiveMapRoute route);
    public void removeOverlayItem(LiveMapRoute route);
    public void setLocked(boolean locked);
    public void setAnimated(boolean animated);
    public boolean isAnimating();
    public void reset();
    public boolean isReady();
    public boolean hasItems();
    public boolean hasOverlays();
    public void refresh();
    View getMapView();

    public DialogContent createLayer(AppContext context, TalnolorFragment content);
    public String getTitle(AppContext context);
    public void setBounds(int minLat, int minLon, int maxLat, int maxLon);
    public void invalidate();
    void recycle();

    /**
     * Takes the same int latitude and longitude form as zoomTo and returns an
     * android.graphics.Point.
     */
    Point getScreenPoint(int lat, int lon);

	public void setBoundsWithPadding(int minLat, int minLon, int maxLat, int maxLon, int padding);
	public float getZoom();
	public void updateLayout();

    public void pause();
    public void resume();
    public void dispose();

    /**
     * Moves the camera to show the box from its south-west to its north-east corner, leaving room
     * for the given controls.
     */
    public void addOverlay(int latE6sw, int lonE6sw, int latE6ne, int lonE6ne, View controls);

    public void cancelPending();

    /**
     * getSelections returns an array of ItemSnapshot; getSelection and getLastSelection each
     * return a single one.
     */
    public ItemSnapshot[] getSelections();

    public ItemSnapshot getSelection();

    public void setTouchEnabled(boolean value);
}
