/*
 * Creates a MapView2 for a given AppContext; MapViewProvider holds one implementation.
 */
package de.talnolor.android.livemap2;

import de.talnolor.framework.AppContext;

public interface MapViewFactory
{
    public abstract MapView2 createView(AppContext ctx);
}
