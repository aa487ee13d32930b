/*
 * Runnable that shows a message dialog titled with the REQ_INFO text and holding the given text,
 * using the owner's app context.
 */
package de.talnolor.main;

import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.Texts;

class InfoTask implements Runnable {

    final MainMenuHandler owner;
    final String text;

    InfoTask(MainMenuHandler owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        // The dismiss command is built when run() executes, so it targets whichever fragment is on
        // top at that moment.
        MessageDialog lMsg = new MessageDialog(owner.app, Texts.getText("REQ_INFO"), text, new NavigateCommand(
                owner.app, owner.app.getTalnolorApp().getTopFragment(true), null, 9), 0);

        owner.app.getTalnolorApp().dispatchAction(lMsg);
    }
}
