/*
 * Shows a train search result as a single-tab list and handles its commands. updateCurrentLayout
 * rebuilds the list from the held RouteSet. It starts with an info row naming the train and a
 * separator marked offline in fallback mode. Then come the search input or a "no trains" row where
 * needed, and one row per train tagged with its JourneySections. restartSearch runs
 * TrainSearchRequest with this screen as the FeedCallback, forwards cancellation, status text and
 * connection to the given session, and replaces the request only on success. Commands and page
 * changes navigate back, open details, or move to the result screen.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

public class TrainSearchScreen extends TabbedScreen 
		implements ActionListener, PageListener, FeedCallback {
    private Command runsCommand;
    private SearchScreen requestItem;
    /**
     * searchCallback is the target for the back command and for page 1. resultCallback is the
     * target for page 2 and is set by restartSearch.
     */
    private TalnolorFragment searchCallback = null;
    private TalnolorFragment resultCallback = null;
    private RouteSet request;
    /**
     * Set by restartSearch. isCancelled, setStatusText and getConnection all dereference it, so
     * they need a search to have started first.
     */
    private CancellableRequest session;
    
    public TrainSearchScreen(AppContext ctx, RouteSet req, 
    		TalnolorFragment callback) {
        super(ctx);
        runsCommand = new Command(Texts.getText("CMD_RUNS"), AppHelper.defaultIconSize, 9);
        searchCallback = callback;
        request = req;
        addMenuItem(okCommand);
        addMenuItem(backCommand);
        addMenuItem(runsCommand);
        setMenuListener(this);
        interactive = false;
        active = false;
        setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState,
                Texts.getText("TRAINSEARCH")));
        // This placeholder row shows until updateCurrentLayout below replaces the tabs.
        showTab(new ListItem(talnolorContext, Texts.getText("NO_TRAINS_FOUND")));
        updateCurrentLayout();
    }
    
    @Override
    public void onCommand(Command cmd, TalnolorFragment item) {
        ListItem tabItem = getCurrentTab();
        if (cmd == backCommand) {
        	// There is no return after this branch. The checks below still run, but neither of
        	// them matches backCommand.
        	talnolorContext.getTalnolorApp().navigateInCurrentStack(searchCallback, this, 9);
        }
        // The runs and ok commands act only on a train row. Info, separator, search and empty rows
        // carry no JourneySections tag.
        if ((tabItem != null) && (tabItem.getTag() != null)
        		&& tabItem.getTag() instanceof JourneySections) {
            JourneySections ji = (JourneySections)tabItem.getTag();
            if (cmd == runsCommand) {
                // The dialog's listener re-navigates to this screen when its page changes.
                talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, 
                    Texts.getText("CAP_RUNS"), ji.getDescription(), 
                    new SearchRefreshListener(this), 0));
            } else if (cmd == okCommand) {
                StopoverInfoScreen detail = 
                    new StopoverInfoScreen(talnolorContext, ji, request, this);
                // The detail screen is driven as if its einButton had been pressed.
                detail.onCommand(detail.einButton, detail);
            }
        }
    }

    @Override
    public void onShowContent() {
    	super.onShowContent();
    }
    
    /**
     * Rebuilds the list of tabs shown on this screen from the current request.
     */
    public void updateCurrentLayout() {
        Vector tabs = new Vector();
        ConnectionRequest init = request.getSettings();
        String[] params = new String[1];
        params[0] = init.getTarget().getName();
        ListItem descr = 
            new ListItem(talnolorContext, Texts.getFormattedText("TRAINSEARCH_REQUEST_TEXT", params));
        descr.setStyle("TA_INFOBOX");
        descr.setSelection("no select");
        tabs.addElement(descr);

        ListItem separator;
        // In fallback mode the separator carries the offline label; otherwise it is blank.
        if (request.isFallbackOn()) {
            separator = new ListItem(talnolorContext, 
                "- " + Texts.getText("OFFLINE") + " -");
        } else {
            separator = new ListItem(talnolorContext, "");
        }
        separator.setSmallText(true);
        String levels[] = {" L"};
        separator.setDescriptions(levels);
        separator.setSelection("no select");
        separator.setStyle("TA_SEPARATOR");
        tabs.addElement(separator);

        int trains = request.getRouteCount();
        // The search input appears only when the request has no source frame, no current journey
        // and no extra source. It is created once and reused on later rebuilds. Train rows are
        // still appended after it.
        if ((request.getSourceFrame() == null) 
        	&& !request.hasCurrentJourney()
            && !request.hasExtraSource()) {
            // No source available: show the search input
            if (requestItem == null) {
                requestItem = 
                    new SearchScreen(talnolorContext, null, null, "");
            }
            requestItem.setParentPage(this);
            requestItem.setSelection("no select");
            tabs.addElement(requestItem);
        } else if (trains == 0) {
            ListItem noTrains = new ListItem(talnolorContext, Texts.getText("NO_TRAINS_FOUND"));
            noTrains.setStyle("TA_EMPTY");
            noTrains.setStyle("TA_SEPARATOR");
            tabs.addElement(noTrains);
        }
        
        for (int i=0;i<trains;i++) {
            JourneySections halfItem = request.getRouteAt(i);
            CachedImage img;
            try {
                // If the image lookup fails or returns a broken image, the row is shown without an
                // icon.
                img = TalnolorUtils.productImage(talnolorContext, halfItem, 0);
                if (img.isBroken()) {
                    img = null;
                }
            } catch (Exception e) {
                img = null;
            }
            ListItem tab = new ListItem(talnolorContext, img, halfItem.getCompactName(0));
            // The first subtitle is "time label -> arrival" for leg 0; the second is the train's
            // description.
            tab.setSubtitles(new String[] {
            	halfItem.getTimeLabel(0) + " -> " + halfItem.getArrival(0),
            	halfItem.getDescription()});
            tab.setStyle("TA_BUTTON_TYPE2");
            // onCommand reads this tag to find the selected train.
            tab.setTag(halfItem);
            tabs.addElement(tab);
        }
        ListItem trainTabs[] = new ListItem[tabs.size()];
        tabs.copyInto(trainTabs);
        showTabs(trainTabs);
    }
    
    public SearchScreen getRequestItem() {
        return requestItem;
    }
    
    /**
     * On failure execute returns null and the previous request is kept.
     */
    public void restartSearch(CancellableRequest session, TalnolorDateTime refDate, 
                TalnolorFragment nextScreen) {
        resultCallback = nextScreen;
        this.session = session;
        RouteSet result = new TrainSearchRequest(talnolorContext, request.getSettings()).execute(this);
        if (result != null) {
            request = result;
            // The first tab is selected before the list is rebuilt from the new result.
            selectTab(0);
            updateCurrentLayout();
            // Navigation happens only on success. On failure the old request stays, and the error
            // has already been shown through onStatus or onError.
            talnolorContext.getTalnolorApp().navigate(this, null, "trainsearch", 9, false);
        }
    }

    @Override
    public void onStatus(int code, String label) {
        // Only code -1 opens a dialog. Other codes, such as -3 from a market id error, are ignored
        // here.
        if (code == -1) {
            talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, 
                Texts.getText("CAP_ERROR"), label, this, 2));
        }
    }

    @Override
    public void onError(TalnolorException error) {
        talnolorContext.getTalnolorApp().dispatchAction(
                error.createErrorDialog(talnolorContext, this, 1));
    }

    @Override
    public void onData(byte[] data) {
    }

    @Override
    public boolean isCancelled() {
        return session.isCancelled();
    }

    @Override
    public void setStatusText(String text) {
        session.setStatusText(text);
    }

    @Override
    public HttpRequestTask getConnection() {
        return session.getConnection();
    }

	@Override
	public void onPageChanged(int page) {
    	// Page 1 returns to the search screen and page 2 goes to the result screen. Any other
    	// value does nothing.
    	switch (page) {
        case 1:
            talnolorContext.getTalnolorApp().navigateInCurrentStack(searchCallback, this, 9); 
            break;
        case 2: 
            talnolorContext.getTalnolorApp().navigateInCurrentStack(resultCallback, null, 9);
            break;
        default:
            break;
    	}
	}
}
