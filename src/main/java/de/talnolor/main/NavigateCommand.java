/*
 * Navigates to a fixed screen when a page listener fires, ignoring the reason code passed in. It
 * either shows the target directly or calls navigateTo with the stored back screen, message and
 * request code.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.TalnolorFragment;

public class NavigateCommand implements PageListener {

    private AppContext context;
    private TalnolorFragment screen, backScreen;
    private String message;
    private int requestCode;
    private boolean replaceCurrent;

    public NavigateCommand(AppContext context, TalnolorFragment gotoScreen,
            TalnolorFragment backScreen, String backMessage, int requestCode,
            boolean replaceCurrent) {
        this.context = context;
        screen = gotoScreen;
        message = backMessage;
        this.requestCode = requestCode;
        this.backScreen = backScreen;
        this.replaceCurrent = replaceCurrent;
    }

    public NavigateCommand(AppContext context, TalnolorFragment gotoScreen,
                           TalnolorFragment backScreen, String backMessage, int requestCode) {
        // The shorter constructors all chain here; they default the back message to null and
        // replaceCurrent to false.
        this(context, gotoScreen, backScreen, backMessage, requestCode, false);
    }

    public NavigateCommand(AppContext context, TalnolorFragment gotoScreen,
            TalnolorFragment backScreen, int requestCode) {
        this(context, gotoScreen, backScreen, null, requestCode, false);
    }

    public NavigateCommand(AppContext context, TalnolorFragment gotoScreen,
            TalnolorFragment backScreen, int requestCode, boolean replaceCurrent) {
        this(context, gotoScreen, backScreen, null, requestCode, replaceCurrent);
    }

    @Override
    public void onPageChanged(int reason) {
        // In replace mode only the target screen is used; the back screen, message and request
        // code are ignored.
        if (replaceCurrent) {
            context.getTalnolorApp().showFragment(screen);
        } else {
            context.getTalnolorApp().navigateTo(screen, backScreen, message, requestCode);
        }
    }
}
