/*
 * Supplies a MapController, built from the given application context, as the map view returned to
 * users of MapViewFactory.
 */
package de.talnolor.android.livemap3;

import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.livemap2.MapViewFactory;
import de.talnolor.framework.AppContext;

public class LiveMapFactory implements MapViewFactory
{

    @Override
    public MapView2 createView(AppContext context)
    {
        return new MapController(context);
    }

}
