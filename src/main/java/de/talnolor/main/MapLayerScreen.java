/*
 * Lists the network maps from NetworkMapLoader as one styled group of tabs and opens the selected
 * one in a TileMapPanel. Each tab carries its NetworkMapEntry as tag, which onCommand reads back
 * to build the TileSource.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.NetworkMapEntry;
import de.talnolor.framework.NetworkMapLoader;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.tiles.data.source.TileSource;
import de.talnolor.tiles.views.TileMapPanel;

import java.util.Vector;

public class MapLayerScreen extends TabbedScreen implements ActionListener {

    private TalnolorFragment parentScreen;

    public MapLayerScreen(AppContext clContext, TalnolorFragment nextPage) {
        super(clContext);

        parentScreen = nextPage;
        setMenuListener(this);
        addMenuItem(okCommand);
        addMenuItem(backCommand);

        int count = 1;
        Vector tabs = new Vector();

        for (NetworkMapEntry element : NetworkMapLoader.parseNetworkMaps(talnolorContext)) {
            ListItem item = new ListItem(talnolorContext, element.getIcon(), element.getName());
            // The first item gets TA_GROUP_TOP and later ones TA_GROUP_MEMBER; the last is then
            // restyled below. Example with three maps: TOP, MEMBER, LAST. A single map ends as
            // LAST.
            item.setStyle(count == 1 ? "TA_GROUP_TOP" : "TA_GROUP_MEMBER");
            item.setTag(element);
            tabs.addElement(item);
            count++;
        }

        if (tabs.size() > 0) {
            ((ListItem) tabs.lastElement()).setStyle("TA_GROUP_LAST");
        }

        ListItem[] result = new ListItem[tabs.size()];
        tabs.copyInto(result);
        showTabs(result);
    }

    @Override
    public void onCommand(Command cmd, TalnolorFragment source) {
        ListItem selected = getCurrentTab();
        if (cmd == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, parentScreen, 9);

        } else if (cmd == okCommand && selected != null && selected.getTag() != null && selected.getTag() instanceof NetworkMapEntry) {
            // Reached only when a tab is selected and its tag is a NetworkMapEntry; other OK
            // presses do nothing.
            NetworkMapEntry nme = (NetworkMapEntry) selected.getTag();
            TileSource tp;
            // A non-empty base URL gives a TileSource built from that URL and the file name;
            // otherwise the context-based constructor is used with the file name alone.
            if (nme.getBaseUrl() != null && !nme.getBaseUrl().equals("")) {
                tp = new TileSource(0, 5, 256, nme.getFileName(), nme.getBaseUrl());
            } else {
                tp = new TileSource(talnolorContext, 0, 5, 256, nme.getFileName());
            }
            // The panel gets this screen as its parent and is opened with mode 7.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(new TileMapPanel(talnolorContext, this, tp), this, 7);

        }
    }
}
