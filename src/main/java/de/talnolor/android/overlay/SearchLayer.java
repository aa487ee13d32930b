/*
 * Adds a search action to the live map menu while the layer is shown, and opens a
 * LocationFinderScreen when the action is chosen; the picked location comes back through
 * SearchCallback. The same Command instance is both the menu item and the key matched in
 * onRequestEvent.
 */
package de.talnolor.android.overlay;

import android.graphics.BitmapFactory;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.Texts;

public class SearchLayer extends OverlayBase {

    private Command searchRequest = new de.talnolor.framework.Command(Texts.getText("REQ_LOCAL"), Command.TYPE_ACTION, 2);

    public SearchLayer(final LiveMapScreen screen, final AppContext appContext, final MapView2 mapView) {
        super(screen, appContext, mapView);
        searchRequest.setIcon(new CachedImage(BitmapFactory.decodeResource(appContext.getContext().getResources(), R.drawable.haf_action_search)));
    }

    @Override
    public void onRequestEvent(final Command command, final TalnolorFragment sender) {
        // Commands are matched by identity, so only this layer's own instance starts a search.
        if (command == searchRequest) {
            startSearch();
        }
    }

    @Override
    public void onShow() {
        if (screen.isActive() || screen.isCompactMode()) {
            screen.addMenuItem(searchRequest);
        }
        super.onShow();
    }

    @Override
    public void onHide() {
        // The item is removed even when onShow skipped adding it.
        screen.removeMenuItem(searchRequest);
        super.onHide();
    }

    private void startSearch() {
        final SearchCallback cb = new SearchCallback(this);
        final LocationFinderScreen ls = new LocationFinderScreen(appContext, screen, cb, 0, null, new int[]{1, 98});
        // The finder hides its map under the same condition that decides whether the menu item is
        // shown.
        ls.setMapHidden(screen.isActive() || screen.isCompactMode());
        // While AppHelper.busy is set, the finder is shown directly as a fragment instead of being
        // pushed onto the current stack.
        if (AppHelper.busy) {
            appContext.getTalnolorApp().showFragment((TalnolorFragment) ls);
        } else {
            appContext.getTalnolorApp().navigateInCurrentStack(ls, null, 7);
        }

    }

}
