/*
 * Lists the variants available for one location and opens the plan of the chosen one. Entries come
 * from the avail table, keyed by the location name, a running index and the language key. On OK a
 * BasePage request is tried, and a failure shows a hint dialog instead of the plan.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Hashtable;
import java.util.Vector;

public class MapChoiceScreen extends TabbedScreen implements ActionListener {

    private Location2 location;
    private TalnolorFragment parentScreen;

    public MapChoiceScreen(AppContext clientContext, Location2 loc, Hashtable avail, TalnolorFragment parent) {
        super(clientContext);

        parentScreen = parent;

        addMenuItem(okCommand);
        addMenuItem(backCommand);
        setMenuListener(this);

        location = loc;

        ListItem title = new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("CMD_CHOOSE"));
        this.setSingleTab(title);

        Vector tabs = new Vector();

        // Reads keys of the form name_0_lang, name_1_lang and so on, stopping at the first missing
        // index, so a gap hides every later entry. Example: "X_0_lang" and "X_1_lang" present,
        // "X_2_lang" absent gives two tabs with selections "0" and "1".
        for (int i = 0; ; i++) {
            String text = (String) avail.get(loc.getName() + "_" + i + "_" + Texts.getText("CNF_LANG_KEY2"));
            if (text == null)
                break;
            ListItem term = new ListItem(talnolorContext, text);
            term.setSelection("" + i);
            tabs.addElement(term);
        }

        ListItem[] items = new ListItem[tabs.size()];
        tabs.copyInto(items);

        showTabs(items);
    }

    @Override
    public void onCommand(Command cmd, TalnolorFragment source) {
        if (cmd == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, null, 9);

        } else if (cmd == okCommand) {
            ListItem item = getCurrentTab();
            if (item == null)
                return;

            BasePage page = BasePage.create(talnolorContext, this);
            page.addAll(location);

            // The index stored as the tab's selection string is parsed back and passed to
            // tryRequest; on success the plan is opened with mode 7.
            if (page.tryRequest(Integer.parseInt(item.getSelection()))) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(page.getPlan(), null, 7);

            } else {
                // The hint dialog is given a NavigateCommand that names this screen with mode 9.
                NavigateCommand retry = new NavigateCommand(talnolorContext, this, null, 9);
                TalnolorFragment errScreen = new MessageDialog(talnolorContext,
                        Texts.getText("CAP_HINT"), Texts.getText("LAGEPLAN_NOT_AVAIL"), retry, 0);
                talnolorContext.getTalnolorApp().showFragment(errScreen);
            }

        }
    }
}
