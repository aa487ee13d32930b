/*
 * A blank view that, once attached to a window, unregisters its owner's TabHost as a touch-mode
 * change listener on the TabHost's view tree observer.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.View;

class TabHostTouchView extends View {

    final TabFragmentPage owner;

    TabHostTouchView(TabFragmentPage owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        owner.tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(owner.tabHost);
    }
}
