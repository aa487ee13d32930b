/*
 * On any page change, whatever the action value, calls navigateInCurrentStack with the wrapped
 * train search screen in both screen arguments.
 */
package de.talnolor.main;

class SearchRefreshListener implements PageListener {
    final TrainSearchScreen screen;
    SearchRefreshListener(TrainSearchScreen tss) {
        screen = tss;
    }
    @Override
    public void onPageChanged(int action) {
        screen.talnolorContext.getTalnolorApp().navigateInCurrentStack(screen, screen, 9);
    }
}
