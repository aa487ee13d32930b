/*
 * Wraps another ActionListener for a TabbedScreen: every command is first reported to the screen's
 * talnolorManager, then the screen's titleCommand opens the app's options menu and all other
 * commands go to the delegate.
 */
package de.talnolor.framework;

class NavigationChangeListener implements ActionListener {
    
    final TabbedScreen owner;
    final ActionListener delegate;
    
    NavigationChangeListener(TabbedScreen owner, ActionListener delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }
    
    @Override
    public void onCommand(Command cmd, TalnolorFragment source) {
        owner.talnolorManager.onAction(cmd);

        if (cmd.equals(owner.titleCommand))
            owner.talnolorContext.getTalnolorApp().openOptionsMenu();
        else
            delegate.onCommand(cmd, source);
    }
}
