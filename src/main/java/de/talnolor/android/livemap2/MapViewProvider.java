/*
 * Lazily created single instance that passes every createView call on to one LiveMapFactory.
 */
package de.talnolor.android.livemap2;

import de.talnolor.android.livemap3.LiveMapFactory;
import de.talnolor.framework.AppContext;

public class MapViewProvider
 {
    private static MapViewProvider instance = null;

    /**
     * Set only here and never replaced, so every view comes from a LiveMapFactory.
     */
    private MapViewFactory factory = new LiveMapFactory();

    public static MapViewProvider getInstance()
    {
        if(MapViewProvider.instance == null)
        {
            MapViewProvider.instance = new MapViewProvider();
        }
        return MapViewProvider.instance;
    }

    private MapViewProvider()
    {
    }

    public MapView2 createView(AppContext ctx)
    {
        return this.factory.createView(ctx);
    }
}
