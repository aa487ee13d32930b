/*
 * Shows the sections of one connection, picked by index from a JourneySections, as a single tab of
 * grouped rows, each with an optional icon and two text lines. A separator follows the rows, and
 * then a map button unless AppHelper.busy is set. The constructor builds all rows up front.
 * onCommand then sends menu and OK commands to a journey page made by BasePage, back to
 * returnScreen, or to an info dialog for the selected row. While busy, onShowContent passes this
 * screen as the Runnable of a progress dialog, and run opens the journey page.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

public class ConnectionDetailScreen extends TabbedScreen
        implements ActionListener, PageListener, Runnable {

    private Command showMapAction =
            new Command(Texts.getText("MAP_MAP"), Command.TYPE_ACTION, 1);
    /**
     * Shares its label with showMapAction but opens the journey page with the last showJourney
     * flag false, where showMapAction passes true.
     */
    private Command mapSettingsAction =
            new Command(Texts.getText("MAP_MAP"), Command.TYPE_ACTION, 2);

    private JourneySections connectionData;
    private RouteSet connectionList;
    /**
     * Selects the connection inside connectionData; every JourneySections lookup and every
     * showJourney call uses it.
     */
    private int index;
    private TalnolorFragment returnScreen;
    private ListItem showMapButton;
    /**
     * Used only to decide whether the map menu entry is offered.
     */
    private Location2 highlightedStop;

    public ConnectionDetailScreen(AppContext context, RouteSet connectionList,
                                  JourneySections connectionData, int index,
                                  Location2 highlightedStop,
                                  TalnolorFragment returnScreen) {

        super(context);
        this.connectionList = connectionList;
        this.connectionData = connectionData;
        this.index = index;
        this.highlightedStop = highlightedStop;
        this.returnScreen = returnScreen;

        // The map menu entry needs both a highlighted stop and a non-busy app; otherwise the menu
        // holds just the back command.
        if (highlightedStop != null) {
            if (!AppHelper.busy) {
                this.addMenuItem(showMapAction);
                AppHelper.applyIcon(showMapAction, new CachedImage(talnolorContext, "haf_options", "MAP"));
            }
        }
        addMenuItem(backCommand);
        setMenuListener(this);

        showMapButton = new ListItem(talnolorContext,
                new CachedImage(talnolorContext, "haf_buttons", "MAP"),
                Texts.getText("DET_SHOW_MAP"));

        setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState,
                connectionData.getDetailText(index)));

        Vector entries = new Vector();

        // getCategory serves as the row count; a count of zero leaves only the separator and, when
        // not busy, the map button.
        int detailCount = connectionData.getCategory(index);

        for (int i = 0; i < detailCount; i++) {
            CachedImage icon = null;
            // A NumberFormatException or an icon that reports isBroken leaves the row without an
            // icon instead of failing the screen.
            try {
                icon = new CachedImage(talnolorContext, "haf_map",
                        connectionData.getDisplayText(index, i));
                if (icon.isBroken())
                    icon = null;
            } catch (NumberFormatException nfE) {
            }

            String upperText = connectionData.getAltText(this.index, i);
            // An upper text of exactly " m" is shown blank.
            if (upperText.equals(" m"))
                upperText = "";
            String lowerText = connectionData.getShortText(this.index, i);
            // Null, empty and "---" all blank the lower line.
            if (lowerText == null || lowerText.length() == 0 || lowerText.equals("---"))
                lowerText = "";

            ListItem item = new ListItem(talnolorContext, icon, upperText, lowerText);
            // With three rows the styles are TOP, MEMBER, LAST; with one row the i == 0 test wins,
            // so it gets TOP.
            if (i == 0)
                item.setStyle("TA_GROUP_TOP");
            else if (i == detailCount - 1)
                item.setStyle("TA_GROUP_LAST");
            else item.setStyle("TA_GROUP_MEMBER");
            entries.addElement(item);
        }

        // A non-selectable separator keeps the map button apart from the section rows.
        ListItem div = new ListItem(talnolorContext, "");
        div.setSelection("no select");
        div.setStyle("TA_SEPARATOR");
        entries.addElement(div);

        // if not busy we can display a map
        if (!AppHelper.busy) {
            showMapButton.setStyle("TA_NEXT");
            entries.addElement(showMapButton);
        }

        ListItem[] infoItemArray = new ListItem[entries.size()];
        entries.copyInto(infoItemArray);
        showTabs(infoItemArray);

    }

    @Override
    public void onCommand(Command action, TalnolorFragment sourceScreen) {

        // This test must come before the plain okCommand branch, or OK on the map button would
        // open an info dialog instead of the map.
        if (action.equals(showMapAction) ||
                (action.equals(okCommand) && getCurrentTab() == showMapButton)) {

	        BasePage mapPage = BasePage.create(talnolorContext, returnScreen);
            mapPage.showJourney(connectionList, connectionData, index, this, true);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(mapPage,
                     this, 7);

        } else if (action.equals(mapSettingsAction)) {

	        BasePage options = BasePage.create(talnolorContext, returnScreen);
            options.showJourney(connectionList, connectionData, index, this, false);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(options,
                     this, 7);

        } else if (action.equals(backCommand)) {

            talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen,
                     this, 9);

        } else if (action.equals(okCommand)) {

            // OK on any other row shows its alt text, with the short text added after a blank line
            // unless it is "---"; the selected tab index is used as the section index.
            String title = Texts.getText("CAP_INFO");
            String info = connectionData.getAltText(index,
                    getSelectedIndex());
            String add = connectionData.getShortText(index,
                    getSelectedIndex());

            if (!add.equals("---"))
                info += "\n\n" + add;

            talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext,
                    title, info, this, 0));

        }
    }

    @Override
    public void onShowContent() {
        super.onShowContent();

        // When busy, the map is not a row, so a progress dialog is shown with this screen as its
        // Runnable.
        if (AppHelper.busy) {
            talnolorContext.getTalnolorApp().getMapFragment().showProgressDialog("", this);
        }
    }

    @Override
    public void onPageChanged(int newPage) {
        // Page 0 re-navigates to this screen and page 1 returns to returnScreen; other pages are
        // ignored.
        switch (newPage) {

            case 0:
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this,
                         this, 9);
                break;
            case 1:
                talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen,
                         this, 9);
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        // Opens the journey page only if the app is still busy when run is called.
        if (AppHelper.busy) {
	        BasePage mapPage = BasePage.create(talnolorContext, returnScreen);
            mapPage.showJourney(connectionList, connectionData, index, this, false);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(mapPage,
                     this, 7);
        }
    }

}
